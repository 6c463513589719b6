/*
 * Holds the output of one gateway page fetch: a list of parsed headers plus a body. The body is
 * either a CLOB whose content starts at a character offset, or a String. Closing releases the CLOB
 * and the statement that produced it.
 */
package oracle.dbtools.apex;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.jdbc.ClobReader;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Log;

public class OWAResults implements Closeable  {

  /**
   * CLOB form: headers come as separate text, and the body begins idx characters into the CLOB.
   */
  OWAResults( PreparedStatement stmt
            , String            headers
            , Clob              clob
            , long              idx 
            ) {
    
    super( );

    this.setHeaders( headers );
    _stmt       = stmt;
    _clob       = clob;
    _clobStart  = idx;

  }

  boolean hasBody() {
    return _clob != null || !_body.isEmpty();
  }

  /**
   * String form: with headers == null, a results string such as "Content-Type: text/html\n\n<p>"
   * is split at its first blank line into one header and the body "<p>"; with no blank line after
   * position 0, the whole string, trimmed, becomes the body.
   */
  OWAResults( PreparedStatement stmt
            , String            headers
            , String            results
            ) {
    
    super( );

    _stmt = stmt;
    _clob = null;

    this.initHeaders( );

    if( headers != null ) {
      this.setHeaders( headers );
      _body = results;
    } else {
      if( headers == null && results.indexOf("\n\n") > 0 ) {
        int endHeaders = results.indexOf("\n\n");
        if( endHeaders > 0 ) {
          this.setHeaders( results.substring( 0, endHeaders ) );
          _body = results.substring( endHeaders + 2  );
        }
      } else {
        _body = results.trim( );
      }    
    }   
  }
    
  @Override
  public void close() throws IOException {
    // Closes the CLOB and then the statement.
    Closeables.close( _clob, _stmt );  	
  }

  public Reader getCharacterStream( ) throws IOException, SQLException {
    // skip the characters before the start of the body
    Reader r = new ClobReader(this._clob);  	
    // Reads the first _clobStart characters into a throwaway buffer, so the returned reader starts
    // at the body.
    char buff[] = new char[(int)this._clobStart];
    r.read(buff);
    return r;
  }

  public String getContent( ) { 
    return _body; 
  }

  /**
   * Returns the value of the first matching header; later duplicates are ignored.
   */
  public String getHeader( String name ) {
    String ret = null;
    for( Header h : _headers ) {
      if( (ret == null) && h.matches( name ) ) {
        ret = h.getValue();
      }
    }    
    return ret;
  }

  public List<Header>getHeaders( ) {
    return _headers;
  }

  /**
   * For a CLOB body a SQLException is logged and -1 is returned instead of a length.
   */
  public long getLength( ) {
    if ( _clob != null ) {
      try {
        return _clob.length( );
      } 
      catch (SQLException e) {
        LOG.severe(e);
      }
      return -1;
    }
    return _body.length( );
  }

  public boolean isClob( ) {
    return _clob != null;
  }
    
  public void setBody( String body ) {
    _body = body;
  }

  private void initHeaders( ) {
    if( _headers == null ) {
      _headers = new ArrayList<Header>( );
    }
  }

  private void setHeaders( String allHeaders ) {

    initHeaders( );

    // Each line is split at its first colon, so "X: a:b" gives the name "X" and the value "a:b";
    // lines without a colon are logged and dropped.
    String[] hdrs = allHeaders.split("\n");
    String h      = null;
    String v      = null;

    int delimiter;
    for( String header : hdrs) {
      if( (delimiter = header.indexOf(":")) == -1 ) {
        LOG.finest("No header delimiter found for: <" + header.trim( ) + ">");
      } 
      else {
        h = header.substring(0,delimiter).trim( );
        v = header.substring(delimiter + 1).trim( );
        _headers.add( new Header( h, v ) );
      }
    }
  }

  private String       _body = null;
  private final PreparedStatement _stmt;
  private final Clob   _clob;
  private long         _clobStart;

  private List<Header> _headers = null;

  private static Log LOG = Log.get( OWAResults.class );

}
