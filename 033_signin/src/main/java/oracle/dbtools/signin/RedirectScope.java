/*
 * Decides whether a sign-in redirect target stays inside the allowed scope of the current request.
 * ORIGIN allows anything under the server root, and TENANT allows only paths under the context
 * path. Both methods resolve the target against the context path, so relative targets start from
 * there, and then test it with URIs.within against the scope.
 */
package oracle.dbtools.signin;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.conf.Configuration;

public enum RedirectScope {
	ORIGIN,
	TENANT;

	private static final String SETTING="security.signin.redirectScope";
	
	/**
	 * Defaults to "origin"; only the exact text "tenant" selects TENANT, and any other value falls
	 * back to ORIGIN.
	 */
	static RedirectScope redirectScope(Configuration conf) {
		String text = conf.get(SETTING,"origin");
		switch (text) {
			case "tenant": return TENANT; case "origin": default: return ORIGIN;
		}
	}
	
	String redirectPath(HttpServletRequest request, String path) {
		UriRequest uri = UriRequest.uriRequest(request);
		URI contextPath = uri.getContextPathURI();
		URI origin = URIs.resolve(contextPath,"/");
		URI scope = ORIGIN==this? origin : contextPath;
        URI absRedirect = URIs.resolve(contextPath,  path);
        // An in-scope target under the context path comes back relative to it, and any other
        // in-scope target as an absolute path; an out-of-scope target gives null.
        if (URIs.within(scope, absRedirect))
        	return URIs.within(contextPath, absRedirect)
        		? contextPath.relativize(absRedirect).toString()
        		: absRedirect.getPath();
        else 
        	return null;
	}
	
	void redirect(HttpServletRequest request, HttpServletResponse response,  int statusCode, String path) throws IOException {
		UriRequest uri = UriRequest.uriRequest(request);
		URI contextPath = uri.getContextPathURI();
		URI origin = URIs.resolve(contextPath,"/");
		URI scope = ORIGIN==this? origin : contextPath;

        URI absRedirect = URIs.resolve(contextPath,  path);
        // An out-of-scope target leaves the response untouched, with no Location header and no
        // status change.
        if (URIs.within(scope, absRedirect)) {
    		response.setHeader(HttpHeader.LOCATION.text(), absRedirect.toASCIIString());
    		response.setStatus(statusCode);
        }
	}
}
