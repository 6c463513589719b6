/*
 * Wraps a container HttpServletRequest and answers from its own copies of the method, principal,
 * URI parts, attributes, headers, body, cookies and servlet config. For attributes, single headers
 * and the principal it falls back to the wrapped request when no local value exists. from()
 * assembles these components from a request, or returns it unchanged if it is already wrapped, and
 * the constructor merges query and form body parameters once. modify() hands out a Builder whose
 * setters edit sub-builders. Its build() compares each component by reference and returns the same
 * instance when nothing changed, otherwise a new wrapper around the same original request. The
 * fields are set only in the constructor.
 */
package oracle.dbtools.http.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;

/**
 * Provides editable request components.
 */
class HttpRequestComponents extends HttpServletRequestWrapper implements ImmutableHttpServletRequest, HasServletConfig,
        HasFormBody, RequestParameters {

    /**
     * Attributes set through the builder; they are consulted before the wrapped request's own
     * attributes.
     */
    private final RequestAttributes attributes;

    private final HttpRequestCookies cookies;

    private final FormBody formBody;

    private final EntityHeaders headers;

    private final String method;

    /**
     * Query parameters followed by form body parameters, merged once in the constructor; every
     * parameter accessor reads this map, never the wrapped request.
     */
    private transient ImmutableMultiMap<String, String> parameters;

    private final RoleBasedPrincipal principal;

    /**
     * True once removePrincipal was applied; it stops getUserPrincipal from falling back to the
     * container's principal when principal is null.
     */
    private final boolean principalRemoved;

    /**
     * Factory used by Builder.principal(String, String...) to make role-based principals; it is
     * carried unchanged into every rebuilt instance.
     */
    private final RoleBasedPrincipals principals;

    private final ServletConfig servletConfig;

    private final UriRequest uri;

    HttpRequestComponents(final HttpServletRequest original, final String method, final RoleBasedPrincipals principals,
            final RoleBasedPrincipal principal, final boolean principalRemoved, final UriRequest uri,
            final RequestAttributes attributes, final EntityHeaders headers, final FormBody formBody,
            final HttpRequestCookies cookies, final ServletConfig servletConfig) {
        super(original);
        this.method = method;
        this.principals = principals;
        this.principal = principal;
        this.principalRemoved = principalRemoved;
        this.uri = uri;
        this.attributes = attributes;
        this.headers = headers;
        this.formBody = formBody;
        this.cookies = cookies;
        this.servletConfig = servletConfig;
        // Query parameters are added before form body parameters, so both sources share one map
        // and a name present in both holds values from each.
        final ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
        parameters.add(uri.getQueryParameters());
        parameters.add(formBody.parameters());
        this.parameters = parameters.build();
    }

    @Override
    public FormBody formBody() {
        return formBody;
    }

    @Override
    public Object getAttribute(final String name) {
        // Locally set attributes shadow the container's; a null from the local attributes, whether
        // absent or null-valued, falls through to the wrapped request.
        Object value = attributes.get(name);
        if (value == null) {
            value = super.getAttribute(name);
        }
        return value;
    }

    @Override
    public Enumeration<String> getAttributeNames() {

        // The LinkedHashSet lists local names first and drops container names that duplicate them.
        final Set<String> keys = new LinkedHashSet<String>(attributes.keySet());

        for (final String name : Iterables.iterable(super.getAttributeNames())) {
            keys.add(name);
        }
        return Iterators.enumeration(keys.iterator());
    }

    @Override
    public String getCharacterEncoding() {
        // The charset comes from the held Content-Type header. If that header exists but has no
        // charset parameter, the default text encoding is returned instead of asking the
        // container. For example, 'text/plain; charset=ISO-8859-1' gives ISO-8859-1, while
        // 'application/json' gives Text.defaultEncoding().
        final EntityHeader h = header(CONTENT_TYPE);
        if (h == null)
            return super.getCharacterEncoding();
        final String mediaType = h.value();
        ContentType contentType = null;
        String charset = Text.defaultEncoding();
        if (mediaType != null) {
            contentType = ContentType.contentType(mediaType);
            final String charsetParameter = contentType.parameter("charset");
            if (charsetParameter != null) {
                contentType = contentType.removeParameter("charset");
                charset = charsetParameter;
            }
        }
        return charset;
    }

    @Override
    public int getContentLength() {
        // Read through getHeader, so a builder-set Content-Length wins over the container's; an
        // absent header or an unparsable value such as 'abc' both yield -1.
        final String text = getHeader(CONTENT_LENGTH);
        if (text == null)
            return -1;

        try {
            return (Integer) PrimitiveTypes.valueOf(text, Integer.class);
        } catch (final IllegalArgumentException ex) {
            return -1;
        }
    }

    @Override
    public long getContentLengthLong() {

        // Same lookup as getContentLength but parsed as a long, so lengths above Integer.MAX_VALUE
        // are kept.
        final String text = getHeader(CONTENT_LENGTH);
        if (text == null)
            return -1;

        try {
            return (Long) PrimitiveTypes.valueOf(text, Long.class);
        } catch (final IllegalArgumentException ex) {
            return -1;
        }
    }

    @Override
    public String getContentType() {
        // The charset parameter is removed before mediaType() is read, so for 'text/html;
        // charset=UTF-8' the charset does not appear here; it is reported by getCharacterEncoding
        // instead.
        final EntityHeader h = header(CONTENT_TYPE);
        if (h == null)
            return super.getContentType();
        final String mediaType = h.value();
        ContentType contentType = null;
        if (mediaType != null) {
            contentType = ContentType.contentType((mediaType));
            final String charsetParameter = contentType.parameter("charset");
            if (charsetParameter != null) {
                contentType = contentType.removeParameter("charset");
            }
        }
        return contentType.mediaType();
    }

    @Override
    public String getContextPath() {
        return uri.getContextPath();
    }

    @Override
    public Cookie[] getCookies() {
        return cookies.getCookies();
    }

    @Override
    public long getDateHeader(final String name) {
        // Each single-header accessor checks the held headers first and asks the wrapped request
        // only when the name is absent there.
        final EntityHeader h = header(name);
        if (h == null)
            return super.getDateHeader(name);
        return h.dateValue();
    }

    @Override
    public String getHeader(final String name) {
        final EntityHeader h = header(name);
        if (h == null)
            return super.getHeader(name);
        return h.value();
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        // Unlike the single-header accessors, names come only from the held headers, with no merge
        // from the container.
        return Iterators.enumeration(headers.headerNames().iterator());
    }

    @Override
    public Enumeration<String> getHeaders(final String name) {
        final EntityHeader h = header(name);
        if (h == null)
            return super.getHeaders(name);
        return Iterators.enumeration(h.values().iterator());
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // The body is whatever FormBody holds, so Builder.body or removeBody replace what the
        // servlet reads.
        return formBody.body();
    }

    @Override
    public int getIntHeader(final String name) {
        final EntityHeader h = header(name);
        if (h == null)
            return super.getIntHeader(name);
        return h.intValue();
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getParameter(final String name) {
        return parameters.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {

        final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();

        final Map<String, Collection<String>> asLists = this.parameters.map();

        for (final Map.Entry<String, Collection<String>> fields : asLists.entrySet()) {

            final Collection<String> elements = fields.getValue();
            final String[] items = elements.toArray(new String[elements.size()]);
            parameters.put(fields.getKey(), items);
        }
        return parameters;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Iterators.enumeration(parameters.keySet().iterator());
    }

    @Override
    public String[] getParameterValues(final String name) {

        final Collection<String> elements = parameters.values(name);
        if (elements == null)
            return null;
        final String[] items = elements.toArray(new String[elements.size()]);
        return items;
    }

    @Override
    public String getPathInfo() {
        return uri.getPathInfo();
    }

    @Override
    public String getQueryString() {
        return uri.getQueryString();
    }

    @Override
    public BufferedReader getReader() throws IOException {
        final InputStream stream = getInputStream();
        // Text.reader decodes the stream; RequestBodyReader makes close() close the body stream
        // itself.
        return new RequestBodyReader(Text.reader(stream), stream);
    }

    @Override
    public String getRemoteUser() {
        // Derived from getUserPrincipal, so a replaced or removed principal is reflected here too.
        final Principal principal = getUserPrincipal();
        if (principal == null)
            return null;
        return principal.getName();
    }

    @Override
    public String getRequestURI() {
        return uri.getRequestURI();

    }

    @Override
    public StringBuffer getRequestURL() {
        return uri.getRequestURL();
    }

    @Override
    public String getScheme() {
        return uri.getScheme();
    }

    @Override
    public String getServerName() {
        return uri.getServerName();
    }

    @Override
    public int getServerPort() {
        return uri.getServerPort();
    }

    @Override
    public ServletConfig getServletConfig() {
        return servletConfig;
    }

    @Override
    public String getServletPath() {
        // Always the empty string, whatever the wrapped request reports.
        return "";
    }

    @Override
    public Principal getUserPrincipal() {
        // Three outcomes: a held principal is returned; with none held and none removed, the
        // container's principal is returned; after removePrincipal, null is returned.
        if (principal == null && !principalRemoved) {
            final HttpServletRequest containerRequest = (HttpServletRequest) super.getRequest();
            final Principal containerPrincipal = containerRequest.getUserPrincipal();
            return containerPrincipal;
        }
        return principal;
    }

    @Override
    public boolean isSecure() {
        return uri.isSecure();
    }

    @Override
    public boolean isUserInRole(final String role) {
        // The held principal is always role-based, so any other principal came from the container,
        // and only then is the container asked about the role.
        final Principal principal = getUserPrincipal();
        if (principal == null)
            return false;
        if (principal instanceof RoleBasedPrincipal) {
            final RoleBasedPrincipal roleBased = (RoleBasedPrincipal) principal;
            final boolean hasRole = roleBased.isUserInRole(role);
            return hasRole;
        }
        // Delegate to supplied Servlet Container authentication
        return super.isUserInRole(role);
    }

    @Override
    public Builder modify() {
        // Each call starts a fresh Builder seeded from this instance, which itself stays
        // unchanged.
        return new Builder(this);
    }

    @Override
    public ImmutableMultiMap<String, String> parameters() {
        return parameters;
    }

    @Override
    public String toString() {
        // Rendered with the context path in brackets, as described in HttpRequestRenderer.
        return HttpRequestRenderer.decorated().render(this);
    }

    RequestAttributes attributes() {
        return attributes;
    }

    RoleBasedPrincipal principal() {
        return principal;
    }

    RoleBasedPrincipals principals() {
        return principals;
    }

    UriRequest uri() {
        return uri;
    }

    private EntityHeader header(final CharSequence headerName) {
        return headers.header(headerName);
    }

    private HttpServletRequest original() {
        return (HttpServletRequest) super.getRequest();
    }

    static HttpRequestComponents from(final HttpServletRequest request) {

        // An already wrapped request is returned as is, so repeated modify calls do not stack
        // wrappers.
        if (request instanceof HttpRequestComponents) {
            return (HttpRequestComponents) request;
        }

        final String method = request.getMethod();
        final RoleBasedPrincipals principals = HttpServletRequestPrincipal.principals(request);
        final RoleBasedPrincipal principal = HttpServletRequestPrincipal.principal(request);
        final UriRequest uri = UriRequest.uriRequest(request);
        final RequestAttributes attributes = RequestAttributes.from(request, uri);
        final EntityHeaders headers = Entities.headers(request);
        final FormBody formBody = FormBody.formBody(request);
        final HttpRequestCookies cookies = HttpRequestCookies.from(request);
        final ServletConfig servletConfig = servletConfig(request);
        // A freshly wrapped request has nothing removed, so getUserPrincipal may fall back to the
        // container.
        final boolean principalRemoved = false;
        return new HttpRequestComponents(request, method, principals, principal, principalRemoved, uri, attributes,
                headers, formBody, cookies, servletConfig);
    }

    private static ServletConfig servletConfig(final HttpServletRequest request) {
        // Only requests implementing HasServletConfig supply a config; otherwise getServletConfig
        // returns null.
        if (request instanceof HasServletConfig) {
            return ((HasServletConfig) request).getServletConfig();
        }
        return null;
    }

    private static final String CONTENT_LENGTH = HttpHeader.CONTENT_LENGTH.text();

    private static final String CONTENT_TYPE = HttpHeader.CONTENT_TYPE.text();

    /**
     * Collects edits in sub-builders over the existing components; build() produces a new instance
     * only if some component changed identity.
     */
    static class Builder implements HttpServletRequestBuilder {

        private final RequestAttributes.Builder attributes;

        private final HttpRequestCookies.Builder cookies;

        /**
         * Source of the unchanged values, of the wrapped original request and of the principals
         * factory.
         */
        private final HttpRequestComponents existing;

        private FormBody formBody;

        private final EntityHeaders.Builder headers;

        private String method;

        private RoleBasedPrincipal principal;

        private boolean principalRemoved;

        private ServletConfig servletConfig;

        private final UriRequest.Builder uri;

        public Builder(final HttpRequestComponents existing) {
            this.existing = existing;
            attributes = existing.attributes().modify();
            formBody = existing.formBody;
            uri = existing.uri.modify();
            cookies = existing.cookies.modify();
            headers = existing.headers.modify();
            method = existing.method;
            principal = existing.principal;
            principalRemoved = existing.principalRemoved;
            servletConfig = existing.servletConfig;
        }

        @Override
        public Builder addAttribute(final String name, final Object value) {
            attributes.set(name, value);
            return this;
        }

        @Override
        public Builder addCookie(final String name, final String value) {
            cookies.setCookie(name, value);
            return this;
        }

        @Override
        public Builder addHeader(final String header, final Iterable<String> values) {
            headers.add(header, values);
            return this;
        }

        @Override
        public Builder addHeaders(final String... headerValuePairs) {
            headers.addHeaders(headerValuePairs);
            return this;
        }

        @Override
        public Builder addParameter(final String name, final String value) {
            // Parameters are edited through the URI builder; the form body is not touched.
            uri.addParameter(name, value);
            return this;
        }

        @Override
        public Builder body(final InputStream body) {
            // Content-Length is dropped because it described the old body. The Content-Type and
            // method currently in the builder decide how FormBody treats the new stream, so set
            // contentType and method before calling body.
            removeHeaders(HttpHeader.CONTENT_LENGTH);
            String contentType = null;
            final EntityHeader mediaType = headers.build().header(HttpHeader.CONTENT_TYPE);
            if (mediaType != null) {
                contentType = mediaType.value();
            }
            formBody = FormBody.formBody(method, contentType, ServletInStream.servletStream(body));
            return this;
        }

        @Override
        public HttpRequestComponents build() {

            // Each component is compared by reference with the existing one. A sub-builder that
            // hands back the same object, as HttpRequestCookies.Builder does when nothing changed,
            // counts as unmodified.
            boolean modified = false;

            final UriRequest uri = this.uri.build();

            modified = modified || uri != existing.uri;

            // A changed URI is also stored as an attribute; this must happen before the attributes
            // are built, so that the new attribute set includes it.
            if (modified) {
                attributes.set(UriRequest.URI_REQUEST_ATTRIBUTE, uri);
            }

            final RequestAttributes attributes = this.attributes.build();
            modified = modified || attributes != existing.attributes;

            final FormBody formBody = this.formBody;
            modified = modified || formBody != existing.formBody;

            final EntityHeaders headers = this.headers.build();
            modified = modified || headers != existing.headers;

            final String method = this.method;
            // The comparison is by reference, so setting an equal but distinct string still counts
            // as a change.
            modified = modified || method != existing.method;

            final RoleBasedPrincipal principal = this.principal;
            modified = modified || principal != existing.principal;

            final boolean principalRemoved = this.principalRemoved;
            modified = modified || principalRemoved != existing.principalRemoved;

            final ServletConfig servletConfig = this.servletConfig;
            modified = modified || servletConfig != existing.servletConfig;

            modified = modified || uri != existing.uri;

            final HttpRequestCookies cookies = this.cookies.build();
            modified = modified || cookies != existing.cookies;

            if (modified) {
                // The new instance wraps the same original container request and keeps its
                // principals factory; the constructor recomputes the merged parameters.
                return new HttpRequestComponents(existing.original(), method, existing.principals, principal,
                        principalRemoved, uri, attributes, headers, formBody, cookies, servletConfig);
            }

            return existing;
        }

        @Override
        public Builder contentType(final String type) {
            headers.set(HttpHeader.CONTENT_TYPE, type);
            return this;
        }

        @Override
        public Builder contextPath(final String contextPath) {
            uri.contextPath(contextPath);
            return this;
        }

        @Override
        public Builder host(final String host) {
            uri.host(host);
            return this;
        }

        @Override
        public Builder method(final String method) {
            this.method = method;
            return this;
        }

        @Override
        public Builder path(final String rawPath) {
            uri.path(rawPath);
            return this;
        }

        @Override
        public Builder pathInfo(final String pathInfo) {
            uri.pathInfo(pathInfo);
            return this;
        }

        @Override
        public Builder port(final int port) {
            uri.port(port);
            return this;
        }

        @Override
        public Builder principal(final Principal principal) {
            if (principal instanceof RoleBasedPrincipal) {
                return principal((RoleBasedPrincipal) principal);
            }
            // A plain principal becomes a role-based one with the same name and no roles.
            return principal(principal.getName());
        }

        @Override
        public Builder principal(final RoleBasedPrincipal principal) {
            this.principal = principal;
            return this;
        }

        @Override
        public Builder principal(final String user, final String... roles) {
            // Uses the principals factory of the request being modified.
            return principal(existing.principals.builder(user).add(roles).build());
        }

        @Override
        public Builder removeAttribute(final String name) {
            attributes.remove(name);
            return this;
        }

        @Override
        public Builder removeBody() {
            // Goes through body(), so Content-Length is removed here too.
            return body(IOStreamsProvider.getInstance().emptyStream());
        }

        @Override
        public Builder removeHeaders(final CharSequence name, final CharSequence... additionalHeaders) {

            // Removing the Cookie header also clears the cookie builder, so getCookies matches the
            // headers; the first name is checked, otherwise each additional name.
            if (HttpHeader.COOKIE.matches(name)) {
                cookies.clear();
            } else {
                for (final CharSequence header : additionalHeaders) {
                    if (HttpHeader.COOKIE.matches(header)) {
                        cookies.clear();
                    }
                }
            }

            headers.remove(name, additionalHeaders);
            return this;
        }

        @Override
        public Builder removeParameter(final String name) {
            uri.removeParameter(name);
            return this;
        }

        @Override
        public Builder removePrincipal() {
            // Setting principalRemoved makes the rebuilt request report no principal instead of
            // the container's.
            this.principal = null;
            this.principalRemoved = true;
            return this;
        }

        @Override
        public Builder scheme(final String scheme) {
            uri.scheme(scheme);
            return this;
        }

        @Override
        public Builder servletConfig(final ServletConfig servletConfig) {
            this.servletConfig = servletConfig;
            return this;
        }

        @Override
        public Builder setParameter(final String name, final String value) {
            uri.setParameter(name, value);
            return this;
        }
    }

    /**
     * BufferedReader whose close() goes straight to the request body stream.
     */
    private static final class RequestBodyReader extends BufferedReader {

        private final InputStream stream;

        private RequestBodyReader(final Reader in, final InputStream stream) {
            super(in);
            this.stream = stream;
        }

        @Override
        public void close() throws IOException {
            // Closes the given stream rather than the wrapped reader.
            stream.close();
        }
    }
}
