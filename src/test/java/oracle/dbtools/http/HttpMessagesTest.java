/*
 * Runs response bodies through a real Jetty server and checks what the client receives. The get
 * helper starts Jetty on a free port, sends one GET through java.net.http, and always stops the
 * server before returning. One test checks that a session cookie response is written as JSON in
 * UTF-8, and another checks that a gzip body decompresses in full. A third test, without a server,
 * checks that after the Cookie header is removed from a request, only a cookie added later
 * remains.
 */
package oracle.dbtools.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.http.cookies.refresh.SessionCookieResponse;
import oracle.dbtools.http.resources.CompressionFilterProvider;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.json.JSONStreamsProvider;

/**
 * Requests and responses of the http part: the cookies of a modified request, and bodies written
 * through a Jetty server as the container writes them.
 */
class HttpMessagesTest {

    /**
     * Lets a test give the servlet body as a lambda that may throw checked exceptions.
     */
    interface Body {
        void write(HttpServletRequest request, HttpServletResponse response) throws Exception;
    }

    /** The response of a GET with the headers (names and values, alternating) to a servlet that writes the body. */
    static HttpResponse<byte[]> get(Body body, String... headers) throws Exception {
        // Port 0 lets Jetty pick a free port; the real port is read from the first connector only
        // after start.
        Server jetty = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                try {
                    body.write(request, response);
                } catch (Exception e) {
                    // doGet may throw only IOException, so any other failure is wrapped to get
                    // through the servlet signature.
                    throw new IOException(e);
                }
            }
        }), "/*");
        jetty.setHandler(context);
        jetty.start();
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/x"));
            // Headers come in name and value pairs; with the pair Accept-Encoding and gzip the
            // loop runs once with i = 0, and a last name without a value is skipped because i + 1
            // must be below the length.
            for (int i = 0; i + 1 < headers.length; i += 2) {
                request.header(headers[i], headers[i + 1]);
            }
            // Each call makes a new HttpClient, and the body is collected as raw bytes so the
            // tests can decode or decompress it themselves.
            return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } finally {
            // Jetty is stopped in finally, so it stops even when send throws.
            jetty.stop();
        }
    }

    @Test
    void theSessionCookieIsWrittenAsJSONInTheEncodingOfItsContentType() throws Exception {
        // The key p gets two values, one with a Latin accented letter and one in CJK script, so
        // both must survive the encoding.
        MultiAssociativeArray<String, String> values = MultiAssociativeArrays.<String, String>builder().add("c", "0").add("d", "3600")
                .add("s", "token").add("p", "Jürgen").add("p", "管理者").build();
        HttpResponse<byte[]> response = get((request, written) -> new SessionCookieResponse(new JSONStreamsProvider(), values, request, written).write());
        // The body is decoded as UTF-8, so the non-ASCII values match only if the response was
        // written in that encoding.
        String json = new String(response.body(), StandardCharsets.UTF_8);
        // The whole JSON text is the failure message, so a mismatch shows what was actually
        // written.
        assertTrue(json.contains("\"Jürgen\"") && json.contains("[\"管理者\"]") && json.contains("\"expires\":\"1970-01-01T01:00:00Z\""), json);
    }

    @Test
    void aGzipBodyIsCompleteAlsoWhenTheOutputStreamIsLeftOpen() throws Exception {
        // The line is 27 ASCII bytes, so 50 copies make 1350 bytes of repetitive text.
        byte[] script = "function f() { return 1; }\n".repeat(50).getBytes(StandardCharsets.UTF_8);
        // The provider writes the script into the response, and the test itself never closes the
        // response stream.
        HttpResponse<byte[]> response = get((request, written) -> new CompressionFilterProvider(null, IOStreamsProvider.getInstance())
                .writeContent(request, written, new ByteArrayInputStream(script), ContentType.contentType("application/javascript"), false),
                "Accept-Encoding", "gzip");
        // The request sent Accept-Encoding gzip, so the response must declare gzip as its
        // Content-Encoding.
        assertEquals("gzip", response.headers().firstValue("Content-Encoding").orElse(null));
        // A truncated gzip body would make readAllBytes throw EOFException, so a short body fails
        // here too.
        try (GZIPInputStream body = new GZIPInputStream(new ByteArrayInputStream(response.body()))) {
            assertArrayEquals(script, body.readAllBytes());
        }
    }

    @Test
    void aCookieAddedAfterTheCookieHeaderIsRemovedIsTheOnlyCookie() {
        HttpRequests requests = HttpRequests.getInstance();
        // withCookie carries the one cookie a=1.
        HttpServletRequest withCookie = requests.modify(requests.get(URI.create("http://localhost/ords/"), "x")).addCookie("a", "1").build();
        // Removing the Cookie header drops a=1 before b=2 is added, so the joined list must be
        // exactly b=2.
        Cookie[] cookies = requests.modify(withCookie).removeHeaders(HttpHeader.COOKIE).addCookie("b", "2").build().getCookies();
        assertEquals("b=2", Arrays.stream(cookies).map(c -> c.getName() + "=" + c.getValue()).collect(Collectors.joining(";")));
    }
}
