package oracle.dbtools.http.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.DateFormatter;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.MovedPermanentlyException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;
import oracle.dbtools.plugin.api.servlet.EntityTag;
import oracle.dbtools.plugin.api.servlet.EntityTags;

/**
 * Serves static files from a Resources tree mounted under basePath, choosing the localized folder
 * per request, adding ETag and caching headers, and redirecting paths so pages are reached without
 * a trailing ".html" or "index".
 */
class  HttpResourceHandlerImpl implements HttpResourceHandler {

    HttpResourceHandlerImpl(
        Resources resources,
        String basePath,
        HttpResourceFilter filter,
        ContentTypes contentTypes,
        PrivilegeConstraints privileges,
        CompressionFilter compression,
        DateFormatter formatter,
        EntityTags entityTags,
        TashTemplates tashTemplates,
        IOStreams streams) {
        
        this.rules = new ContentRules(resources);
        this.resources = resources;
        this.basePath = basePath;
        this.filter = filter;
        this.contentTypes = contentTypes;
        this.privileges = privileges;
        this.compression = compression;
        this.formatter = formatter;
        this.entityTags = entityTags;
        this.tashTemplates = tashTemplates;
        this.streams = streams;
        
    }

    /**
     * Returns the privilege constraint of the first content rule matching the request path, or
     * null when the path lies outside basePath or no rule names a privilege.
     */
    @Override
    public AuthorizationConstraint getConstraint(HttpServletRequest request)
        throws ServletException, IOException {
        UriRequest uri = UriRequest.uriRequest(request);
        URI baseUri = URIs.resolve(uri.getContextPathURI(), basePath);

        if (URIs.within(baseUri, uri.getURI())) {
            String relativePath = URIs.relativeTo(baseUri, uri.getURI());
            ContentRule rule = rules.match(relativePath);

            if ((rule != null) && (rule.privilege() != null)) {
                return privileges.constraint(rule.privilege());
            }
        }

        return null;
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        // Compute the Etag of the resource.
        String requestEtag = request.getHeader(HttpHeader.IF_NONE_MATCH.text());
        // The ETag depends only on the chosen language and the product version, so every resource
        // in one language shares it and all are revalidated after an upgrade.
        String computedEtag = computeEtag(request);

        // Set the response header indicating that the response will vary depending on language
        response.setHeader(HttpHeader.VARY.text(), HttpHeader.ACCEPT_LANGUAGE.text());
        
        // Compare the requested Etag against the computed Etag.
        // If they are the same, then return 304 Not Modified.
        if(computedEtag.equals(requestEtag)) {
            // The 304 is sent before the ETag and caching headers are set, so a not-modified
            // response carries only Vary.
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            response.flushBuffer();
            return;
        }
        
        // Otherwise, continue handling the request.
        response.setHeader(HttpHeader.ETAG.text(), computedEtag);

        // Set the cacheControl header to indicate that the resource
        // may be cached publicly for 24 hours.
        response.setHeader(HttpHeader.CACHE_CONTROL.text(),
            CACHE_POLICY);
        // Set the resource's expiration date to the date of tomorrow.
        response.setHeader(HttpHeader.EXPIRES.text(),
            formatter.getTomorrow());

        UriRequest uri = UriRequest.uriRequest(request);
        URI baseUri = URIs.resolve(uri.getContextPathURI(), basePath);

        if (URIs.within(baseUri, uri.getURI())) {

            String relativePath = URIs.relativeTo(baseUri, uri.getURI());
            ContentRule rule = rules.match(relativePath);
            
            // Checked before the localized lookup, so a dot-prefixed segment such as "css/.hidden"
            // is refused even if the file exists.
            if (hidden(relativePath)) {
                throw new HiddenResourceNotAvailableException(relativePath);
            }

            if ((rule != null) && (rule.ignore())) {
                throw new IgnoredResourceException(rule, relativePath);
            }

            // Pick the appropriate resources folder for the current request.
            Localization l8n = Localization.choose(request);
            Resources resources = l8n.resources(this.resources);

            // path() may throw a redirect rather than return, so no content headers beyond caching
            // are relied on after this call.
            String path = path(request);
            Resource resource = resources.get(path);

            if (resource == null) {
                // Always throws, either a redirect to the trailing-slash form or a not-found.
                throw checkTrailingSlash(path, resources);
            }

            Resource filtered = filter.apply(request, resource);
            ContentType contentType =
                contentTypes.contentTypeForPath(filtered.path());

            response.setHeader(HttpHeader.CONTENT_TYPE.text(),
                contentType.mediaType());

            InputStream content = null;
            // The template attribute is read twice; textual output is fully buffered as a string
            // before rendering, binary content streams straight through.
            content = filtered.inputStream();
            // Render textual content as a template when template parameters are supplied.
            if (null != request.getAttribute("oracle.dbtools.http.resources.HttpResourceHandler.TEMPLATE_PARAMETERS") && ContentTypes.isTextual(contentType))
            {
                TashTemplate template = tashTemplates.template(streams.asString(content), null);
                String renderedContent = template.render(request.getAttribute("oracle.dbtools.http.resources.HttpResourceHandler.TEMPLATE_PARAMETERS"));
                content = streams.asInputStream(renderedContent);
            }
            compression.writeContent(request,
                response, content, contentType, true);
        } else {
            // service is only expected to be reached for URIs under basePath; anything else is
            // treated as a routing error.
            throw new IllegalStateException(uri.getPathInfo());
        }

    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("HttpResourceHandlerImpl [basePath=");
        builder.append(basePath);
        builder.append(", rules=");
        builder.append(rules);
        builder.append(", resources=");
        builder.append(resources);
        builder.append("]");
        return builder.toString();
    }

    /**
     * For language "en" and version V this yields the entity tag of "en.V", wrapped in double
     * quotes as HTTP requires.
     */
    private String computeEtag(HttpServletRequest request){
        StringBuilder computedEtag = new StringBuilder();
        
        // Etag is initially composed of the Resource Bundle Language,
        // followed by "." followed by the resource's version.
        Localization l8n = Localization.choose(request);
        computedEtag.append(l8n.name());
        computedEtag.append(".");
        computedEtag.append(Version.INSTANCE.getVersion());
        // Construct an ETag with the previously constructed String
        EntityTag etag = entityTags.entityTag(computedEtag.toString());
        // Reconstruct a new StringBuilder, append quotes to the already existing
        // String, followed by the Etag String, followed by additional quotes.
        computedEtag = new StringBuilder();
        computedEtag.append("\"");
        computedEtag.append(etag.value());
        computedEtag.append("\"");
        
        return computedEtag.toString();
    }

    // Given a path containing a slash, returns true if and only if the last
    // path segment has no file extension (contains no period).
    // The following are examples of such paths:
    // admins/dbas
    // templates/files/
    private boolean checkSuffix(String path) {
        // A path of one character, or one with no slash, counts as having a suffix, so "a" is left
        // unchanged by path().
        int lastSlash = path.lastIndexOf(PATH_SEP);
        if (lastSlash < 0 || path.length() <= 1) {
            return false;
        }
        String name = path.substring(lastSlash + 1);
        int lastPeriod = name.lastIndexOf('.');

        return lastPeriod == -1;
    }


    // A path may be left without a trailing slash. I.e. "admins/dbas".
    // In that case, an exception is thrown
    // with the trailing slash included at the end of the path.
    // I..e.{"admins/dbas/"}.
    // This is necessary in order to be able to resolve paths when a trailing slash is missing
    // e.g. /ords/user/app/schedule <- would become /ords/user/app/schedule/
    private ServletResponseException checkTrailingSlash(String path, Resources resources) throws ServletResponseException {
        // strip file extension
        String withTrailingSlash = stripSuffix(path) + PATH_SEP;
        // Example: a missing "app/schedule.html" is retried as "app/schedule/", which would be
        // served as its index.html.
        Resource exists = resources.get(withTrailingSlash);

        // No path found with trailing slash: give up
        if (exists == null) {
            throw new ResourceNotFoundException(path);
        }

        String name = name(stripSuffix(path));

        // Relative redirect keeps the client under the current parent, e.g. "schedule" becomes
        // "./schedule/".
        String relative = "./" + name + "/";

        throw new MovedPermanentlyException(relative);
    }

    // Simple check, if any of the path components start with dot,
    // treat them as hidden files.
    private boolean hidden(String path) {
        // A leading or doubled slash yields an empty segment, which is not treated as hidden.
        String[] segments = path.split(PATH_SEP);

        for (String segment : segments) {
            if (segment.startsWith(".")) {
                return true;
            }
        }

        return false;
    }

    // Returns the last segment of a path, i.e. the text after the last slash,
    // or the whole path when it contains no slash.
    private String name(String path) {
        String name = null;
        int lastSlash = path.lastIndexOf(PATH_SEP);
        if (lastSlash == -1) {
            name = path;
        } else if (lastSlash == path.length()) {
            name = "";
        } else {
            name = path.substring(lastSlash + 1);
        }

        return name;
    }

    // Returns a path for this http request.
    private String path(HttpServletRequest request) throws MovedPermanentlyException {
        UriRequest uriRequest = UriRequest.uriRequest(request);
        // Assumes getPathInfo is non-null and begins with basePath; the normalized basePath has no
        // leading slash, so only its length is relied on.
        String path = request.getPathInfo().substring(basePath.length());
        boolean hasTrailingSlash = path.endsWith(PATH_SEP);
        boolean hasNoSuffix = checkSuffix(path);
        boolean hasHtmlSuffix = path.endsWith(_HTML_SUFFIX);

        boolean hasIndexSuffix =
            path.endsWith(PATH_SEP + INDEX)
                || path.equals(INDEX)
                || path.endsWith(PATH_SEP + INDEX_HTML)
                || path.equals(INDEX_HTML);

        // Order matters: a trailing slash is checked first, so "docs/" serves "docs/index.html"
        // rather than redirecting.
        if (hasTrailingSlash) {
            return path + INDEX_HTML;
        } else if (hasIndexSuffix) {
            // Requests naming index or index.html redirect to the base URI so each page has one
            // canonical address.
            URI parent = uriRequest.getBaseURI();

            throw new MovedPermanentlyException(parent.toASCIIString());
        } else if (hasNoSuffix) {
            // Extensionless names map to HTML files, e.g. "admins/dbas" is served from
            // "admins/dbas.html".
            return path + _HTML_SUFFIX;
        } else if (hasHtmlSuffix) {
            // An explicit ".html" redirects to the extensionless form, e.g. "a/page.html" to
            // "page" resolved against the base URI.
            String name = stripSuffix(name(path));
            URI parent = uriRequest.getBaseURI();
            URI resolved = URIs.resolve(parent, name);

            throw new MovedPermanentlyException(resolved.toASCIIString());
        }

        return path;
    }

    // Strips the content type suffix (at the end of a file name)
    private String stripSuffix(String path) {
        String noSuffix = "";
        // Only the last period of the file name counts, so "a.min.js" becomes "a.min"; a period in
        // a directory name is no suffix.
        int lastPeriod = path.lastIndexOf('.');

        if (lastPeriod == -1 || lastPeriod < path.lastIndexOf('/')) {
            noSuffix = path;
        } else {
            noSuffix = path.substring(0, lastPeriod);
        }

        return noSuffix;
    }

    private final String basePath;
    private final transient ContentTypes contentTypes;
    private final HttpResourceFilter filter;
    private final PrivilegeConstraints privileges;
    private final Resources resources;
    private final ContentRules rules;
    private final CompressionFilter compression;
    private final DateFormatter formatter;
    private final EntityTags entityTags;
    private final IOStreams streams;
    private final TashTemplates tashTemplates;

    private static final String _HTML_SUFFIX = ".html";
    private static final String INDEX = "index";
    private static final String INDEX_HTML = "index.html";
    private static final String PATH_SEP = "/";
    /**
     * 86400 seconds is 24 hours, matching the Expires header set to tomorrow.
     */
    private static final String CACHE_POLICY = "public,max-age=86400";
}
