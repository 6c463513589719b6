/*
 * Wraps a servlet request so that query and form parameters are read once at construction into a
 * single case-insensitive multimap, and every parameter accessor answers from that map. When the
 * request is a POST with form data content, its body is consumed while parsing, so the parsed form
 * is re-encoded into a byte array that then backs the input stream, reader, content length,
 * character encoding and content type. The wrapper also supplies the request-line view and renders
 * itself for toString.
 */
package oracle.dbtools.http.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.collections.MultiMap;

public class NormalizedHttpServletRequest extends HttpServletRequestWrapper implements HttpServletRequestLine, RequestParameters {

    public NormalizedHttpServletRequest(HttpServletRequest delegate) {
        super(delegate);
        
        // Query parameters come from the URI and form parameters from the body; the form check
        // runs again inside formParameters.
        boolean isPost = isFormPost(delegate);
        MultiMap<String, String> query = queryParameters(delegate);
        MultiMap<String, String> form = formParameters(delegate);

        // A form post body is consumed here, so keep a re-encoded copy to serve as the body
        byte[] cached = null;
        if (isPost) {
            cached = render(form);
        }
        this.cached = cached;

        ImmutableMultiMap.Builder<String, String> builder = Immutables.multiMaps().builder();
        // Query values are added before form values, and the merged map is then wrapped so that
        // names match regardless of case, for example Id and ID read the same entries.
        builder.add(query);
        builder.add(form);
        parameters = Immutables.multiMaps().caseInsensitive(builder.build());
    }

    private boolean isFormPost(HttpServletRequest request) {
        String method = request.getMethod();
        String type = request.getContentType();
        ContentType contentType = type == null ? null : ContentType.contentType(type);
        // The method is compared ignoring case, and a missing content type gives false before any
        // content type parsing.
        boolean isPost =
                "POST".equalsIgnoreCase(method) &&
                        contentType != null &&
                        contentType.matches(ContentTypes.FORM_DATA);

        return isPost;
    }

    private MultiMap<String, String> formParameters(HttpServletRequest request) {
        boolean isPost = isFormPost(request);

        if (isPost) {
            ImmutableMultiMap.Builder<String, String> builder = Immutables.multiMaps().builder();
            builder.add(FormBody.formBody(request).parameters());

            return builder.build();
        }

        return Immutables.multiMaps().empty();
    }

    /**
     * Each key and value is URL encoded and pairs are joined by ampersands with none trailing, so
     * entries a=1 and b=2 become a=1&b=2; an empty map gives zero bytes.
     */
    private byte[] render(MultiMap<String, String> params) {
        StringBuilder b = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = params.entries().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> kv = it.next();
            String key = kv.getKey();
            String val = kv.getValue();

            key = URLEncoding.encode(key);
            val = URLEncoding.encode(val);
            b.append(key);
            b.append('=');
            b.append(val);

            boolean hasMore = it.hasNext();
            if (hasMore) {
                b.append('&');
            }
        }

        return Text.getBytes(b.toString());
    }

    private MultiMap<String, String> queryParameters(HttpServletRequest request) {
        return UriRequest.uriRequest(request).getQueryParameters();
    }

    @Override
    public String getCharacterEncoding() {
        String encoding = super.getCharacterEncoding();

        // Only when the original request declared an encoding is it replaced, by the default
        // encoding, the same one the reader uses to decode the cached bytes.
        if (cached != null && encoding != null) {
            return Text.defaultEncoding();
        }

        return encoding;
    }

    @Override
    public int getContentLength() {
        if (cached != null) {
            return cached.length;
        }

        return super.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        if (cached != null) {
            return cached.length;
        }

        return super.getContentLengthLong();
    }

    @Override
    public String getContentType() {
        String contentType = super.getContentType();

        // For a cached body a charset parameter with the default encoding is added through
        // addParameter only if the original content type already has a charset; otherwise the
        // header is returned unchanged.
        if (cached != null) {
            ContentType mime = ContentType.contentType(contentType);
            if (mime.containsParameter("charset")) {
                mime = mime.addParameter("charset", Text.defaultEncoding());

                return mime.toString();
            }
        }

        return contentType;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (cached != null) {
            // The stream is created once and the same object is returned afterwards, so later
            // calls continue where earlier reads stopped instead of restarting; the reader below
            // is separate and starts from the beginning of the cached bytes.
            if (stream == null) {
                stream = ServletInStream.servletStream(new ByteArrayInputStream(cached));
            }

            return stream;
        }

        return super.getInputStream();
    }

    @Override
    public String getParameter(String name) {
        return parameters.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // A new map is built on every call, keyed in the order of the parameter names, with each
        // array obtained through getParameterValues.
        Map<String, String[]> map = new LinkedHashMap<>();
        for (String key : parameters.keySet()) {
            map.put(key, getParameterValues(key));
        }

        return map;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Iterators.enumeration(parameters.keySet().iterator());
    }

    @Override
    public String[] getParameterValues(String name) {
        ImmutableCollection<String> values = parameters.values(name);
        // When the map has no values for the name, null is returned rather than an empty array.
        if (values == null) {
            return null;
        }

        String[] array = new String[values.size()];
        return values.toArray(array);
    }

    @Override
    public BufferedReader getReader() throws IOException {
        if (cached != null) {
            if (reader == null) {
                reader = new BufferedReader(
                        new StringReader(new String(cached, Text.defaultCharset())));
            }

            return reader;
        }

        return super.getReader();
    }

    @Override
    public ImmutableMultiMap<String, String> parameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return HttpRequestRenderer.decorated().render(this);
    }

    private final byte[] cached;
    private final ImmutableMultiMap<String, String> parameters;

    private BufferedReader reader = null;
    private ServletInputStream stream = null;

    private static final int MAX_FORM_CONTENT_SIZE = 200_000;

    private static final int MAX_FORM_KEYS = 1000;
}
