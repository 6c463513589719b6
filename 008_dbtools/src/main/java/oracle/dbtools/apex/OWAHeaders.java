/*
 * Builds the CGI-style environment that the PL/SQL gateway passes to the database for one servlet
 * request. getHeaders first copies the request's own headers, skipping names that OWACGIParameters
 * treats as CGI parameters and passing Cookie values through the cookie filter. It then sets the
 * fixed gateway variables, derived from the request, and finally the configured extra headers. The
 * database user stands in for REMOTE_USER when the container reports no authenticated user.
 */
package oracle.dbtools.apex;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.cookies.HttpCookieHeaders;
import oracle.dbtools.plugin.api.collections.MultiMap;

public class OWAHeaders {

  /**
   * Filters every Cookie value, both the raw request headers and HTTP_COOKIE, before it reaches
   * the database.
   */
  private final HttpCookieHeaders cookieHeaders;
  /**
   * Fallback value for REMOTE_USER when the servlet container has no remote user.
   */
  private final String databaseUser;
  /**
   * Configured headers applied last; may be null or empty, in which case nothing is added.
   */
  private final MultiMap<String, String> extraHeaders;

  public OWAHeaders( String databaseUser, MultiMap<String, String> extraHeaders, HttpCookieHeaders cookieHeaders) {
    this.databaseUser = databaseUser;
    this.extraHeaders = extraHeaders;
    this.cookieHeaders = cookieHeaders;
  }

  public OWAHeaders( String databaseUser, MultiMap<String, String> extraHeaders) {
    // The cookie filter is built from an empty configuration map.
    this( databaseUser, extraHeaders, new HttpCookieHeaders(ConfigurationMap.empty()) );
  }



  /**
   * Header order matters: request headers are added first, the gateway variables are set after
   * them, and extra headers come last.
   */
  public OWA.Headers getHeaders( HttpServletRequest req ) {

   OWA.Headers owaHeaders = new OWA.Headers( );

    String headerName     = null;
    String remoteUser     = req.getRemoteUser( );

    owaHeaders.setHeader( "REMOTE_IDENT"      , remoteUser );
    // REMOTE_IDENT keeps the raw value, which may be null, while REMOTE_USER falls back to the
    // database user.
    owaHeaders.setHeader( "REMOTE_USER"       , remoteUser == null ? this.databaseUser : remoteUser );

    Enumeration<?> headers = req.getHeaderNames( );
    while (headers.hasMoreElements( ))  {
      
      headerName = (String)headers.nextElement( );

      // Request headers whose names are CGI parameters are dropped, so a client cannot supply them
      // directly.
      if(!OWACGIParameters.isCGIParameter(headerName))  {

        Enumeration<String> values = req.getHeaders(headerName);
        while (values.hasMoreElements()) {
          // Every value of a repeated header is added separately; Cookie values go through the
          // filter and all others pass unchanged.
          owaHeaders.addHeader(
            headerName,
            HttpHeader.COOKIE.matches(headerName) ? 
              cookieHeaders.filter( values.nextElement() ) :
              values.nextElement()
          );
        }
      }
    }

    owaHeaders.setHeader( "APEX_LISTENER_VERSION"
                        , Version.INSTANCE.getVersion( ) );
    owaHeaders.setHeader( "DAD_NAME"                  , "" );
    owaHeaders.setHeader( "DOC_ACCESS_PATH"           , "" );
    owaHeaders.setHeader( "DOCUMENT_TABLE"            , "" );
    owaHeaders.setHeader( "GATEWAY_IVERSION"          , "3" );
    owaHeaders.setHeader( "GATEWAY_INTERFACE"         , "CGI/1.1" );
    owaHeaders.setHeader( "HTTP_ACCEPT"               , req.getHeader( HttpHeader.ACCEPT.text( ))          );
    owaHeaders.setHeader( "HTTP_ACCEPT_ENCODING"      , req.getHeader( HttpHeader.ACCEPT_ENCODING.text( )) );
    owaHeaders.setHeader( "HTTP_ACCEPT_LANGUAGE"      , req.getHeader( HttpHeader.ACCEPT_LANGUAGE.text( )) );
    owaHeaders.setHeader( "HTTP_ACCEPT_CHARSET"       , req.getHeader( HttpHeader.ACCEPT_CHARSET.text( ))  );
    // getHeader returns only the first Cookie header value, which is filtered the same way as in
    // the loop above.
    owaHeaders.setHeader( "HTTP_COOKIE"               , 
      this.cookieHeaders.filter( 
        req.getHeader( HttpHeader.COOKIE.text( )) ));
    owaHeaders.setHeader( "HTTP_IF_MODIFIED_SINCE"    , req.getHeader( HttpHeader.IF_MODIFIED_SINCE.text( )));
    owaHeaders.setHeader( "HTTP_IF_NONE_MATCH"        , req.getHeader( HttpHeader.IF_NONE_MATCH.text( ))    );
    
    // The port is omitted from HTTP_HOST for default ports; for example, a secure request on 8443
    // gives "name:8443", while 80 or an unknown port (-1) gives just the server name.
    if ( isStandardPort( req ) ) {
      owaHeaders.setHeader( "HTTP_HOST"               , req.getServerName( ));
    }
    else {
      owaHeaders.setHeader( "HTTP_HOST"               , req.getServerName( ) + ":" + req.getServerPort( ));
    }
    owaHeaders.setHeader( "HTTP_ORACLE_ECID"          , "" );
    // normalizePort turns an unknown port into 80 or 443, so HTTP_PORT and SERVER_PORT are never
    // -1.
    owaHeaders.setHeader( "HTTP_PORT"                 , normalizePort( req )  + ""                          );
    owaHeaders.setHeader( "HTTP_REFERER"              , req.getHeader( "referer" )    );
    owaHeaders.setHeader( "HTTP_USER_AGENT"           , req.getHeader( "user-agent" ) );
    owaHeaders.setHeader( "PATH_ALIAS"                , " "                           );
    // PATH_INFO is the URI from its last slash onward, and SCRIPT_NAME below is the part before
    // it; for "/a/b/c" this gives "/c" and "/a/b".
    owaHeaders.setHeader( "PATH_INFO"                 , req.getRequestURI( ).substring(req.getRequestURI( ).lastIndexOf("/")) );
    owaHeaders.setHeader( "PLSQL_GATEWAY"             , "WebDb"       );
    owaHeaders.setHeader( "QUERY_STRING"              , req.getQueryString( ));
    owaHeaders.setHeader( "REMOTE_ADDR"               , req.getRemoteAddr( ));
    owaHeaders.setHeader( "REQUEST_CHARSET"           , "AL32UTF8"    );
    owaHeaders.setHeader( "REQUEST_IANA_CHARSET"      , Text.defaultEncoding( ));
    owaHeaders.setHeader( "REQUEST_METHOD"            , req.getMethod());
    owaHeaders.setHeader( "REQUEST_PROTOCOL"          , req.getScheme());
    owaHeaders.setHeader( "REQUEST_SCHEME"            , req.getScheme());
    owaHeaders.setHeader( "SCRIPT_NAME"               , req.getRequestURI( ).substring( 0, req.getRequestURI( ).lastIndexOf("/")  ));
    owaHeaders.setHeader( "SCRIPT_PREFIX"             , "" ); 
    owaHeaders.setHeader( "SERVER_NAME"               , req.getServerName());
    owaHeaders.setHeader( "SERVER_PORT"               , normalizePort( req ) + ""                          );
    owaHeaders.setHeader( "SERVER_PROTOCOL"           , req.getProtocol());
    owaHeaders.setHeader( "SERVER_SOFTWARE"           , "Mod-Apex");
    owaHeaders.setHeader( "WEB_AUTHENT_PREFIX"        , " " );

    // Extra headers also skip CGI parameter names, so configuration cannot overwrite those
    // variables either.
    if ( !NullOrEmpty.nullOrEmpty( this.extraHeaders ) ) {

      for( Map.Entry<String, String> header : this.extraHeaders.entries() ) {
        String extraHeaderName = header.getKey();
        if ( !OWACGIParameters.isCGIParameter( extraHeaderName ) ) {
          owaHeaders.setHeader( extraHeaderName, header.getValue() );
        }
      }
    }

    return owaHeaders;

  }

  /**
   * Port 80 counts as standard whether or not the request is secure, 443 only when it is secure,
   * and -1 (port unknown) always.
   */
  private static boolean isStandardPort( HttpServletRequest req ) {
    int serverPort = req.getServerPort( );
    return
      ( -1 == serverPort ) ||
      ( req.isSecure( ) && serverPort == 443 ) ||
      ( serverPort == 80 );
  }

  /**
   * Maps an unknown port (-1) to 443 for secure requests or 80 otherwise; any other port is
   * returned unchanged.
   */
  private static int normalizePort( HttpServletRequest req ) {
    int serverPort = req.getServerPort( );
    if ( -1 == serverPort ) {
      if ( req.isSecure( ) ) {
        return 443;
      }
      return 80;
    }
    return serverPort;
  }


}
