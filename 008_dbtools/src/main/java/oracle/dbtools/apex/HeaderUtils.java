package oracle.dbtools.apex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.IgnoredResponseHeaders;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.http.MaskedRenderer;
import oracle.dbtools.http.servlet.UriRequest;

/**
 * Provides convenience methods for HTTP header management.
 * 
 */
public class HeaderUtils
{
  /**
   * Returns a boolean indication as to whether the header is 'ignored'.
   * 
   * @param name
   *          the header (name)
   * @return the status
   */
  public static boolean isIgnored( final CharSequence name )
  {
    return OWA_IGNORED_RESPONSE_HEADERS.isIgnored( name );
  }

  /**
   * Processes the headers of the <code>OWAResults</code>.
   * 
   * @param results
   *          the results to be processed
   * @param ctx
   *          the <code>ModApexContext</code> for the request
   * @throws UnsupportedEncodingException
   *           if an unsupported encoding is encountered
   * @throws IOException
   *           if an I/O error occurs
   */
  public static void processHeaders( final OWAResults results, final ModApexContext ctx )
    throws UnsupportedEncodingException,
    IOException
  {
    processResponseHeaders( results.getHeaders(), ctx );
  }

  /**
   * Processes the aggregated response headers of an HTTP service result.
   * 
   * @param headers
   *          the headers to be processed
   * @param ctx
   *          the <code>ModApexContext</code> for the request
   * @throws UnsupportedEncodingException
   *           if an unsupported encoding is encountered
   * @throws IOException
   *           if an I/O error occurs
   */
  public static void processResponseHeaders( final Iterable<Header> headers, final ModApexContext ctx )
    throws UnsupportedEncodingException, IOException
  {

    final UriRequest uri = UriRequest.uriRequest( ctx.getHttpServletRequest() );
    final HttpServletResponse response = ctx.getHttpServletResponse();

    // Starts at 200 and is set on the response only after all headers are read; null headers leave
    // the status unchanged.
    int status = HttpServletResponse.SC_OK;

    if( headers == null )
    {
      return;
    }

    if( ctx.isDebug() )
    {
      final String text = MaskedRenderer.getInstance().render( headers );
      final StringBuilder b = new StringBuilder();
      b.append( "\n==== Headers from Results ====\n" );
      b.append( text );
      ctx.debug( b.toString() );
    }

    for( final Header header : headers )
    {
      // A relative Location is resolved against the request URI before it is sent.
      if( header.matches( "Location" ) )
      {
        final String location = header.getValue();
        final String absoluteLocation = uri.resolveLocation( location );

        response.setHeader( header.getName(), absoluteLocation );
        // A redirect becomes 302 only if no Status header came first; an earlier Status keeps its
        // value.
        if( status == HttpServletResponse.SC_OK )
        {
          status = HttpServletResponse.SC_MOVED_TEMPORARILY;
        }
      }
      else
        if( header.matches( "Content-Type" ) )
        {
          response.setContentType( header.getValue() );
          // Sets the response character encoding to match the declared content type.
          Text.setCharacterEncoding( response );
        }
        else
          if( header.matches( "Status" ) )
          {
            final String value = header.getValue();
            final int statusCode = HttpStatusCode.statusCode( value );
            // A Status header always overwrites, including a 302 already set by Location.
            status = statusCode;
          }
          else
            if( !isIgnored( header ) )
            {
              // Headers on the ignore list are dropped; others are added, so repeated names are
              // kept.
              response.addHeader( header.getName(), header.getValue() );
            }
    }

    response.setStatus( status );
  }

  private static boolean isIgnored( final Header header )
  {
    final CharSequence name = header.getName();
    return isIgnored( name );
  }

  /**
   * Content-Length from the procedure output is ignored, leaving the container to set it.
   */
  private static final IgnoredResponseHeaders OWA_IGNORED_RESPONSE_HEADERS = IgnoredResponseHeaders
    .getInstance().modify().ignore( HttpHeader.CONTENT_LENGTH ).build();
}
