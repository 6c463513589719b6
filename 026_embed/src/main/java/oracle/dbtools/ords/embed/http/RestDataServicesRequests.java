/*
 * Builds servlet requests for the embedded runtime and readable responses for them. get is the
 * only default method; it sends GET with no body.
 */
package oracle.dbtools.ords.embed.http;

import java.io.InputStream;
import java.net.URI;

import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public interface RestDataServicesRequests {

    public default ImmutableHttpServletRequest get(
        URI base,
        String path,
        String... headers
    ) {
        // The cast to InputStream selects the stream-body overload, because a bare null would
        // match both the InputStream and String overloads and the call would not compile.
        return request("GET", base, path, (InputStream) null, headers);
    }

    public ImmutableHttpServletRequest.Builder modify(
        HttpServletRequest request
    );

    public ImmutableHttpServletRequest.Builder modify(ServletRequest request);

    public ImmutableHttpServletRequest request(
        ServletConfig config,
        String method,
        URI base,
        String path,
        InputStream body,
        String... headers
    );

    public ImmutableHttpServletRequest request(
        String method,
        URI base,
        String path,
        InputStream body,
        String... headers
    );

    public ImmutableHttpServletRequest request(
        String method,
        URI base,
        String path,
        String body,
        String... headers
    );

    public ReadableHttpServletResponse response(HttpServletRequest request);
}
