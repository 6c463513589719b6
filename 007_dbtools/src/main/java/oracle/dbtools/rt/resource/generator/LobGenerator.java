/*
 * Serves a media resource from a query whose first row gives the MIME type in column 1, the
 * content in column 2 and, optionally, a download file name in column 3. generate builds the query
 * from the request and opens a transaction for the caller's principal. It requires at least one
 * row and turns that row into an entity. The row iterator and transaction are tied to the entity
 * so they stay open until its body has been read. Content of several JDBC and XML types is turned
 * into an InputStream, headers are built separately, and the injected transcoders get the finished
 * entity.
 */
package oracle.dbtools.rt.resource.generator;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.security.Principal;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.jdbc.ClobReader;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCTransaction;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.UsesQuery;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.ReaderStream;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.ContentDisposition;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.transcode.Transcoders;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;
import oracle.xdb.XMLType;

/**
 * <b>resource/lob</b>
 * <p>
 * Generate a resource file from a cursor having a single row and two columns.
 * column 1 is the resource MIME type
 * column 2 is the resource data
 */
@Service( provides = {ResourceGenerator.class, LobGenerator.class}, properties = {
        @Property( name = ResourceGenerator.TYPE, value = LobGenerator.TYPE ),
        @Property( name = ResourceGenerator.LABEL, value = "Media Resource" ),
        @Property( name = ResourceGenerator.DESCRIPTION, value = "Generate a resource from a result set having a single row and two columns. "
                       +"The first column specifies the MIME type of the resource. "
                       + "The second column contains the content of the resource." ),
        @Property( name = ResourceGenerator.EXAMPLE, value = "select mime_type,content from media where path=:path" )
})
public class LobGenerator extends UsesQuery implements ResourceGenerator {
    /**
     * The corresponding resource type descriptor.
     */
    public static final String TYPE = "resource/lob";

    /**
     * Default constructor.
     */
    public LobGenerator() {
    }
    
    @Override
    public Entity generate( ResourceRequest request ) throws IOException {
        Entity entity = null;
        
        // The request content becomes the query text; implicit parameters are bound as String
        // inputs and explicit ones with their declared type and access.
        SQLResource sqlResource = SQLResource.query( request );
        
        Map<String, ?> params = sqlResource.inboundValues();
        Statement stmt = sqlResource.statement();
        // The transaction used for the query is opened for this principal.
        CompoundPrincipal principal = request.request().principal();
        String[] preferredContentType = request.preferredContentType();
        String documentBase = Requests.documentBase( request.request() );
        
        Transaction txn = null;
        Iterator<ResultRow> rows = null;
        
        try {
            Pair<Transaction, Iterator<ResultRow>> queryResult = query( principal, stmt, params );
            
            txn = queryResult.first();
            rows = queryResult.second();
            
            // Create the resource
            ResultRow resource = rows.next();
            // Only the first row, read just above, becomes the resource; any further rows are
            // ignored, and query has already rejected an empty result.
            entity = generateResource( documentBase, preferredContentType, resource );
            
            // Make sure transaction the iterator are closed after the Entity
            entity = Entities.alsoClose( entity, rows, txn );
            return entity;
        } catch( RuntimeException e ) {
            // On failure no entity owns the iterator and transaction, so they are closed here with
            // any partly built entity before the exception propagates; SQL failures are rethrown
            // wrapped as JDBCException.
            Closeables.close( entity, rows, txn );
            throw e;
        } catch( SQLException e ) {
            Closeables.close( entity, rows, txn );
            throw JDBCException.wrap( e );
        }
    }
    
    // Columns are read 1-based: column 2 becomes the body stream, and columns 1 and 3 feed the
    // headers. The resulting entity is passed through the transcoders, which may return a
    // different entity.
    protected Entity generateResource( String documentBase, String[] preferredContentType, ResultRow resource ) throws IOException, SQLException {
        Entity entity = null;
        try {
            // Create the resource content
            Object content = resource.get( 2 );
            InputStream bytes = contentAsStream( content );

            // Create the resource headers
            EntityHeaders hdrs = resourceHeaders( preferredContentType, resource );

            entity = Entities.entity( bytes, hdrs );
            entity = transcoders.transform( entity );
            return entity;
        } catch( RuntimeException | IOException | SQLException e ) {
            Closeables.close( e );
            throw e;
        }
    }
    
    // Opens a JDBC transaction for the principal and runs the statement, returning both so the
    // caller can close them once the entity is consumed. If a SQLException occurs, whatever was
    // opened is closed before the wrapped exception is thrown.
    protected Pair<Transaction,Iterator<ResultRow>> query(Principal principal, Statement stmt, Map<String, ?> params) {
        JDBCTransaction txn = null;
        Iterator<ResultRow> rows = null;
        try {
            txn = jdbc.transaction( principal );
            rows = query( txn, stmt, params );
            
            return Pair.pair( (Transaction)txn, rows );
        } catch( SQLException e ) {
            Closeables.close( rows, txn );
            throw JDBCException.wrap( e );
        }
    }

    // Turns the column value into bytes. A null gives an empty body and streams pass through.
    // Character data (a Reader, a String, or an XMLType's CLOB) is encoded with the default
    // charset. Any other type is reported as an internal error.
    private InputStream contentAsStream( Object content ) throws IOException, SQLException {
        InputStream bytes  = null;
        try {
            if( content == null ) {
                bytes = StreamCopy.emptyStream();
            } else if( content instanceof InputStream ) {
                bytes = (InputStream)content;
            } else if( content instanceof Reader ){
                bytes = ReaderStream.stream( (Reader)content, Text.defaultCharset() );
            } else if (content instanceof String) {
                bytes = StreamCopy.toInputStream( (String)content );
            } else if( content instanceof SQLXML ) {
                SQLXML xml = (SQLXML)content;
                bytes = xml.getBinaryStream();
                // Closing the returned stream also frees the SQLXML value.
                bytes = Closeables.alsoClose( bytes, xml );
            } else if( content instanceof XMLType ) {
                XMLType xml = (XMLType)content;
                Clob clob = xml.getClobVal();
                Reader r = new ClobReader( clob );
                bytes = ReaderStream.stream(r, Text.defaultCharset());
                // The ClobReader is closed together with the stream, so the CLOB is released when
                // the body has been read.
                bytes = Closeables.alsoClose( bytes, r );
            } else {
                throw WebException.internalError( null );
            }
            return bytes;
        } catch( RuntimeException | IOException | SQLException e ) {
            // A stream opened before a later step failed is closed here, so it doesn't outlive the
            // failed request.
            Closeables.close( bytes );
            throw e;
        }
    }

    private Iterator<ResultRow> query(JDBCTransaction txn, Statement stmt, Map<String, ?> params) {
        Iterator<ResultRow> rows = null;
        try {
            rows = query.query( txn, stmt, params, false );
            // An empty result means the resource doesn't exist: the iterator and transaction are
            // closed and a not-found error is thrown instead of returning rows.
            if( !rows.hasNext() ) {
                Closeables.close( rows, txn );
                throw WebException.notFound();
            }
            return rows;
        } catch( JDBCException e ) {
            // The transaction passed in is closed on this failure as well, so callers must not
            // reuse it after this throws.
            Closeables.close( rows, txn );
            throw e;
        }
    }

    // Example: a row ("image/png", content, "logo.png") yields Content-Type image/png plus a
    // Content-Disposition attachment header for logo.png. With only two columns, or an empty third
    // one, no Content-Disposition is sent.
    private EntityHeaders resourceHeaders( String[] preferredContentType, ResultRow resource ) {
        EntityHeadersBuilder headers = Entities.headers();
        
        //get the content type
        ContentType contentType = ContentType.contentType( resource.get( 1, String.class ) );
        
        //get the optional file name (used in the Content-Disposition header)
        String fileName = null;
        // The file name column is optional, so it is read only when the row has a third column.
        if( resource.size() >= 3 ) {
            fileName = resource.get( 3, String.class );
        }
        
        if(!NullOrEmpty.nullOrEmpty( preferredContentType )) {
            // The client's preferred content types are passed on in a custom header, added only
            // when the array is non-null and non-empty.
            headers.header( "X-APEX-PREFERRED-CONTENT-TYPE", preferredContentType );
        }
        
        headers.header( HttpHeader.CONTENT_TYPE, contentType );

        //generate Content-Disposition response header
        if( !NullOrEmpty.nullOrEmpty( fileName ) ) {
            EntityHeader contentDisposition = ContentDisposition.contentDispositionAttachmentHeader( fileName );
            headers.header( contentDisposition.name(), contentDisposition.values() );
        }

        EntityHeaders hdrs = headers.build();
        return hdrs;
    }
    
    // Injected by the service framework; supplies the transaction opened for each request's
    // principal.
    @Reference private JDBCCallProvider jdbc;
    // Injected by the service framework; applied to every generated entity before it is returned.
    @Reference private Transcoders transcoders;
}
