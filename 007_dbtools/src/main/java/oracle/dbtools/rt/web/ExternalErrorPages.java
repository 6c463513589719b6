package oracle.dbtools.rt.web;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.URITemplates;

class ExternalErrorPages {
    Entity errorPage(final HttpStatusCode statusCode, final String reasonsHtml) throws IOException {
        // Reads only the cache, so hasExternalErrorPage must have returned true for this status
        // first. Otherwise page is null and the encode call throws NullPointerException.
        final ExternalErrorPage page = this.externalErrorPages.get(statusCode);
        // "reasons" is the one name passed as doNotEscape when pages are loaded, so reasonsHtml
        // goes into the page without escaping.
        return page.encode("statusCode", Integer.toString(statusCode.statusCode()),
                "statusMessage", statusCode.message(), "reasons", reasonsHtml);
    }
    boolean hasExternalErrorPage(final HttpStatusCode statusCode) {
        boolean result;
        try {
            ExternalErrorPage resource = checkErrorPageExists(statusCode);
            result = resource != null;
        } catch (final IOException e) {
            result = false;
        }
        return result;
    }
    /**
     * Checks the cache first and loads from disk on a miss. putIfAbsent keeps the first page
     * stored if two threads load the same status, though this call returns its own instance. A
     * missing file is not cached, so each check for it tests the file system again.
     */
    private ExternalErrorPage checkErrorPageExists(final HttpStatusCode statusCode) throws IOException {
        ExternalErrorPage resource = null;
        if (this.externalErrors != null) {
            resource = this.externalErrorPages.get(statusCode);
            if (resource == null) {
                resource = externalPage(statusCode);
            }
            if (resource != null) {
                this.externalErrorPages.putIfAbsent(statusCode, resource);
            }
        }
        return resource;
    }
    private ExternalErrorPage externalPage(final HttpStatusCode statusCode) {
        ExternalErrorPage result = null;
        InputStream body = null;
        final String path = externalErrors.encode(Maps.toMap("status", Integer.toString(statusCode.statusCode())));
        try {
            final File file = Files.file(path);
            if (!file.exists()) {
                return null;
            }
            body = Files.inputStream(file);
            final String template = StreamCopy.string(body);
            result = ExternalErrorPage.page(template, "reasons");
        } catch (final IOException e) {
            LOG.severe(e);
        } finally {
            Closeables.close(body);
        }
        return result;
    }
    static ExternalErrorPages externalErrorPages(final Configuration conf) {
        URITemplate externalErrors = null;
        String externalPath = conf.get("error.externalPath");
        if (externalPath != null) {
            if (externalPath.startsWith(FILE_PROTOCOL)) {
                externalPath = externalPath.substring(FILE_PROTOCOL.length());
            }
            // Trailing slashes are removed so the single '/' added before the pattern is not
            // doubled, for example "/errors//" becomes "/errors".
            while (externalPath.endsWith("/")) {
                externalPath = externalPath.substring(0, externalPath.length() - 1);
            }
            try {
                final File folder = Files.file(externalPath);
                // These checks only log. The template is still built, and a bad folder later shows
                // up as no page being found.
                if (!folder.exists()) {
                    LOG.severe("The external error folder does not exist: " + folder.getCanonicalPath());
                }
                if (!folder.isDirectory()) {
                    LOG.severe("The external error folder is not actually a folder: " + folder.getCanonicalPath());
                }
                if (!folder.canRead()) {
                    LOG.severe("The external error folder is not accessible: " + folder.getCanonicalPath());
                }
            } catch (final IOException e) {
                LOG.severe("An error occurred trying to configure the external error folder: " + externalPath);
            }
            final String externalPattern = conf.get("error.externalPattern", DEFAULT_EXTERNAL_PATTERN);
            externalErrors = URITemplates.uriTemplate(externalPath + '/' + externalPattern);
        }
        return new ExternalErrorPages(externalErrors);
    }
    
    private final ConcurrentMap<HttpStatusCode, ExternalErrorPage> externalErrorPages = new ConcurrentHashMap<HttpStatusCode, ExternalErrorPage>();
    private URITemplate externalErrors = null;

    ExternalErrorPages(final URITemplate externalErrors) {
        this.externalErrors = externalErrors;
    }
    private static final String DEFAULT_EXTERNAL_PATTERN = "{status}.html";
    private static final String FILE_PROTOCOL = "file://";
    private static final Log LOG = Log.get(ExternalErrorPages.class);
}
