package oracle.dbtools.ords.embed;

import javax.servlet.ServletContext;

/**
 * Contextual information states for a web application.
 */
public interface WebEmbedContext extends EmbedContext {

    /**
     * Servlet context of the web application hosting the embedded runtime.
     */
    public ServletContext servletContext();
}
