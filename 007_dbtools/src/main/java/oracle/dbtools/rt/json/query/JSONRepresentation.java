package oracle.dbtools.rt.json.query;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.filtering.Filtering;
import oracle.dbtools.rt.paging.Pagination;
import oracle.dbtools.rt.query.ResultRowRepresentation;
import oracle.dbtools.rt.web.AcceptFormatting;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

/**
 * Generates an JSON representation of the supplied items.
 * <p>
 * The behaviour of this class depends on the value of the "firstRowOnly" flag. 
 * If "firstRowOnly=true", only the first item in the stream will be returned.
 * If "firstRowOnly=false", then the items in the stream are assumed to be
 * rows of a query and each row will be delivered in sequence.
 *
 */
public class JSONRepresentation
	implements ResultRowRepresentation
{
	public JSONRepresentation( boolean firstRowOnly )
	{
		this( firstRowOnly, ContentTypes.JSON );
	}


	public JSONRepresentation( boolean firstRowOnly, ContentType contentType )
	{
		this.firstRowOnly = firstRowOnly;
		this.contentType = contentType;
	}


	@Override
	public Entity toRepresentation( RequestEntity request, long pageOffset,
		Iterator<ResultRow> rows )
		throws IOException
	{
		//
		// Configure the JSON generation
		//
		AcceptFormatting contentFormatting = AcceptFormatting.contentFormatting( request );
		// Rendering options come from the parameters of the request's accepted format.
		JSONOptions options = JSONOptions.configure( contentFormatting.parameters() );

		//
		// Build a representation of the result
		//
		ResultRow root = null;
		if( firstRowOnly )
		{
			// With no row the response is 404 Not Found rather than an empty object. Rows after
			// the first are never read.
			if( !rows.hasNext() ) throw WebException.notFound();
			root = rows.next();
		}
		else
		{
			ResultRow hyperlinks = null;
			// A pageOffset of -1 means no paging links. Each step may return null, which skips the
			// steps after it.
			if( !firstRowOnly && pageOffset != -1 )
			{
				hyperlinks = Pagination.hyperlinks( request.path(), pageOffset, rows );
				if( hyperlinks != null ) hyperlinks = Filtering.hyperlinks( request, hyperlinks );
				if( hyperlinks != null ) hyperlinks = HyperLinks.hyperlink( request.base(), hyperlinks );
			}

			ResultRows.RowBuilder b = new ResultRows.RowBuilder();
			// Added before "items" so the link properties are written ahead of the rows.
			if( hyperlinks != null ) b.add( hyperlinks );
			b.add( JSONQueryStream.ANTI_HIJACKING, rows );
			root = b.build();
		}

		ResultRow hyperlinked = HyperLinks.hyperlink( Requests.documentBase( request ), root );
		// The stream reads the rows lazily, so they are closed together with the entity and not
		// here.
		return Entities.alsoClose(
			Entities.entity(
				new JSONQueryStream( hyperlinked, options ),
				Entities.headers( HttpHeader.CONTENT_TYPE, contentType ) ),
			rows );
	}


	private final boolean firstRowOnly;

	private final ContentType contentType;
}
