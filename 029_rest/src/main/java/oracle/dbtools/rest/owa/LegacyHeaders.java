/*
 * Builds an immutable multimap of X-APEX- headers from a servlet request: the method, base URL,
 * context-relative path with query, client address and request charset. legacyHeaders uses
 * standardPort to leave default ports out of the base URL. It wraps URISyntaxException, its only
 * checked exception, in IllegalStateException.
 */
package oracle.dbtools.rest.owa;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.plugin.api.collections.MultiMap;

class LegacyHeaders {
    private static final String _PREFIX = "X-APEX-";
    private static final String BASE = _PREFIX + "BASE";
    private static final String CHARSET = _PREFIX + "CHARSET";
    private static final String METHOD = _PREFIX + "METHOD";
    private static final String PATH = _PREFIX + "PATH";
    private static final String REMOTE_ADDRESS = _PREFIX + "REMOTE-ADDRESS";

    /**
     * Transform {@code req} into legacy APEX headers.
     * 
     * @param req the http servlet request
     * @return the legacy headers
     */
    static MultiMap<String, String> legacyHeaders(HttpServletRequest req) {
    	try {
	        ImmutableMultiMap.Builder<String, String> legacyHeaders = Immutables.multiMaps().<String, String> builder();
	
	        String mediaType = req.getHeader(HttpHeader.CONTENT_TYPE.text());
	        String method = req.getMethod();
	        String remoteAddress = req.getRemoteAddr();
	
	        ContentType contentType = null;
	        // Falls back to Text.defaultEncoding when there is no Content-Type header or it
	        // carries no charset parameter.
	        String charset = Text.defaultEncoding();
	        if (null != mediaType) {
	            contentType = ContentType.contentType(mediaType);
	            String charsetParameter = contentType.parameter("charset");
	            if (null != charsetParameter) {
	                contentType = contentType.removeParameter("charset");
	                charset = charsetParameter;
	            }
	        }
	
	        legacyHeaders.add(METHOD, method);
	       
	        // standardPort returns -1 for default ports, which makes URI omit the port.
	        URI baseUri = new URI(req.getScheme(), null,
	          req.getServerName(), standardPort(req), req.getContextPath(), null, null);
	        String base = "/".equals(req.getContextPath()) ? baseUri.toString() : baseUri.toString() + '/';
	        legacyHeaders.add(BASE, base);
	
	        // The request URI excludes the query, so it is re-added before the leading slashes are
	        // stripped. With context /ords, /ords/app/x and query a=1 become app/x?a=1.
	        String path = req.getRequestURI();
	
	        // remove the context path at the beginning of the URI                     
	        path = path.substring(req.getContextPath().length());
	
	        // get any query string that was passed in and append
	        String queryString = req.getQueryString();
	        if (queryString != null) {
	        	path = path + "?" + queryString;
	        }
	
	        // remove any leading slashes
	        while (path.startsWith("/")) {
	          path = path.substring(1);
	        }
	        legacyHeaders.add(PATH, path);
	
	        legacyHeaders.add(REMOTE_ADDRESS, remoteAddress);
	        legacyHeaders.add(CHARSET, charset);
	
	        return legacyHeaders.build();
        } catch (URISyntaxException e){
    		// Rethrown unchecked so callers need no throws clause.
    		throw new IllegalStateException(e);
        }
    }

    /**
     * Returns -1 for http on 80 and https on 443, matching the scheme case-insensitively, so the
     * URI constructor leaves the port out. Any other pair keeps the real port, for example http on
     * 8080 stays 8080.
     */
    private static int standardPort(HttpServletRequest req) {
        int serverPort = req.getServerPort();
        if (
            ("http".equalsIgnoreCase(req.getScheme()) && 80 == serverPort) ||
            ("https".equalsIgnoreCase(req.getScheme()) && 443 == serverPort)) {
          serverPort = -1;
        }
        return serverPort;
    }
}
