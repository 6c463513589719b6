/*
 * Response that can be read back after handling, exposing its body as text or a stream, its
 * cookies, status, message and headers. The servlet header getters are defaults built on
 * getHeaders().
 */
package oracle.dbtools.ords.embed.http;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * HTTP servlet response for the purpose of reading.
 */
public interface ReadableHttpServletResponse extends HttpServletResponse {

    public String getBody();

    public InputStream getBodyStream();

    public Map<String, String> getCookies();

    @Override
    public default String getHeader(String name) {
        // Looks up a plain String name through HttpHeaders.get(Object).
        return getHeaders().get(name);
    }

    @Override
    public default Collection<String> getHeaderNames() {
        // Copies each HeaderName's toString into a new list, so changes to the result do not reach
        // the headers.
        Set<HeaderName> headerNames = getHeaders().keySet();
        List<String> names = new ArrayList<>(headerNames.size());
        for (HeaderName name : headerNames) {
            names.add(name.toString());
        }
        return names;
    }

    public HttpHeaders getHeaders();

    @Override
    public default Collection<String> getHeaders(String name) {
        return getHeaders().values(name);
    }

    public String getMessage();

    public int getStatus();
}
