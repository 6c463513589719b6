/*
 * Handles requests that no earlier Jetty handler has handled, testing each against a fixed order
 * of cases. A bare "/" is redirected to the context path, and "/favicon.ico" is served from bytes
 * loaded once in the constructor. A GET under the legacy "/apex" path gets a 301 to the same place
 * under the current context path, and anything outside the context and static paths gets a 404.
 * Requests that match none of these stay unhandled. The favicon bytes and the start time are final
 * fields read by every request, and exceptions are logged rather than propagated.
 */
package oracle.dbtools.standalone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.uri.ContextPath;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.URIs;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
   * Catch-all handler
   */
  class JettyDefaultHandler extends AbstractHandler {

     /**
     * @param contextPath
     * @param staticContextPath (null to disable static content)
     */
    JettyDefaultHandler(String contextPath, String staticContextPath) {
      this.contextPath = CONTEXT_PATHS.contextPath(contextPath);
      this.staticContextPath = CONTEXT_PATHS.contextPath(staticContextPath);
      byte[] f = null;
      try {
        // The name has no leading slash, so it resolves next to this class's package. Any
        // Throwable while loading leaves favicon null, which turns off the favicon case so
        // "/favicon.ico" falls through to the later checks.
        InputStream ins = getClass().getResourceAsStream( FAVICON_ICO );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamCopy.drain(ins, out);
        f = out.toByteArray();
        Closeables.close(ins);
      } catch (Throwable t) {
        // No favicon - handle 404
        f = null;
      }
      favicon = f;
      // Used as the favicon's Last-Modified, so it reflects when this handler was built.
      started = System.currentTimeMillis();
    }
    
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
      // Skips requests an earlier handler already completed.
      if (!baseRequest.isHandled()) {
        try {
          boolean handled = false;
          // Only the exact root matches; with a context path of "/app" the client is sent to
          // "/app/".
          if ("/".equals(request.getRequestURI())) {
            response.sendRedirect(contextPath.path() + "/");
            handled = true;
          } else if (isFavIcon(request.getRequestURI())) {
            favicon(request, response);
            handled = true;
          } else if (usesLegacyContextPath(request)) {
            permanentRedirect(request, response);
            handled = true;
          } else if (!knownPath(request.getRequestURI())) {
            notFound(request, response);
            handled = true;
          }
          
          // Requests under a known path leave handled false and pass on to later handlers.
          if (handled) {
            baseRequest.setHandled(true);
            response.flushBuffer();
          }
        } catch (Exception e) {
          // The request is not marked handled when an exception occurs.
          Logger.getAnonymousLogger().log(Level.SEVERE, e.getMessage(), e);
        }
      }
    }
    
    private boolean knownPath(String requestURI) {
      // && binds tighter than ||, so a null static path just means only the context path counts.
      return contextPath.matches(requestURI) || staticContextPath != null && staticContextPath.matches(requestURI);
    }

    private boolean isFavIcon(String requestURI) {
      return null != favicon && "/favicon.ico".equals(requestURI);
    }
    
    private void favicon(HttpServletRequest request, HttpServletResponse response) throws IOException {
      if (null != favicon) {
        // modified since
        response.setContentType(FAVICON_CONTENT_TYPE);
        response.setContentLength(favicon.length);
        response.setHeader("Cache-Control", "max-age=86400, must-revalidate");
        // Clients may cache the icon for one day (86400 seconds) and then revalidate against the
        // start time.
        response.setDateHeader("Last-Modified", started);
        response.getOutputStream().write(favicon);
        response.flushBuffer();
      }
    }

    private void notFound(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // TODO log request
      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }

    // Permanent redirect from the legacy context path to the current context path
    private void permanentRedirect(HttpServletRequest request, HttpServletResponse response) {
      // The query string is appended so it survives the redirect.
      StringBuffer requestURL = request.getRequestURL();
      if (request.getQueryString() != null) {
        requestURL.append('?').append(request.getQueryString());
      }
      URI requestUri = URIs.create(requestURL.toString());
      URI baseUri = LEGACY_CONTEXT_PATH.uri(requestUri);
      String relativePath = URIs.relativeTo(baseUri, requestUri);
      // When no relative path comes back and the raw path is exactly the legacy path with no
      // trailing slash, "./" is used so the target is the context root.
      if (null == relativePath) {
        if (LEGACY_CONTEXT_PATH.path().equals(requestUri.getRawPath())) {
          relativePath = "./";
        }
      }
      URI contextPath = this.contextPath.uri(requestUri);
      URI correctLocation = URIs.resolve(contextPath, relativePath);
      // Only the status and Location are set; the caller flushes the response.
      response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
      response.setHeader("Location", correctLocation.toASCIIString());
    }

    private boolean usesLegacyContextPath(HttpServletRequest request) {
      boolean redirect = false;
      // Only redirect GET requests
      if ("GET".equalsIgnoreCase(request.getMethod())) {
        // Skipped when the current context path itself starts with the legacy path, e.g. a context
        // of "/apex", which would otherwise redirect to itself.
        redirect = LEGACY_CONTEXT_PATH.matches(request) && !contextPath.path().startsWith(LEGACY_CONTEXT_PATH.path());
      }
      return redirect;
    }
    
    private final ContextPath staticContextPath;
    private final ContextPath contextPath;
    private final String FAVICON_CONTENT_TYPE = "image/x-icon";
    private final String FAVICON_ICO = "favicon.ico";
    private final byte[] favicon;
    private final long started;

    private static final ContextPaths CONTEXT_PATHS = new ContextPaths();
    private static final ContextPath LEGACY_CONTEXT_PATH = CONTEXT_PATHS.contextPath("/apex");


  }
