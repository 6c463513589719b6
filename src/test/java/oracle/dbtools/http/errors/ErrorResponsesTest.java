/*
 * Checks error handling in two ways: how ErrorResponseFormat.choose settles between HTML and JSON
 * for requests built with TestRequests, and what status and headers two exception types produce.
 * The response is a proxy that records setStatus and addHeader into a map, so the assertions read
 * back exactly what service() wrote.
 */
package oracle.dbtools.http.errors;

import static oracle.dbtools.http.TestRequests.request;
import static oracle.dbtools.http.errors.ErrorResponseFormat.AUTO;
import static oracle.dbtools.http.errors.ErrorResponseFormat.HTML;
import static oracle.dbtools.http.errors.ErrorResponseFormat.JSON;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * Error responses: the format negotiated for an error, and the status and headers the error
 * exceptions with non-obvious rules give.
 */
class ErrorResponsesTest {

    /**
     * A browser's User-Agent string; with no Accept header it leads AUTO to choose HTML.
     */
    private static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64) Firefox/125.0";

    /**
     * Runs AUTO negotiation on a GET /x carrying the given alternating header names and values.
     */
    private static ErrorResponseFormat auto(final String... headers) {
        return AUTO.choose(request("GET", "/x", headers));
    }

    @Test
    void autoNegotiatesByAcceptThenByWhoIsAsking() {
        final HttpServletRequest browser = request("GET", "/x", "User-Agent", BROWSER);
        assertEquals(JSON, JSON.choose(browser), "a fixed format ignores the request");
        assertEquals(HTML, HTML.choose(request("GET", "/x", "Accept", "application/json")));

        // Accept is weighed first: a list led by text/html gives HTML; application/json gives JSON
        // even from a browser; and in "text/html;q=0.5, application/json" the JSON type, with no q
        // and so quality 1, outranks HTML at 0.5.
        assertEquals(HTML, auto("Accept", "text/html,application/xhtml+xml,*/*;q=0.8"));
        assertEquals(JSON, auto("Accept", "application/json", "User-Agent", BROWSER));
        assertEquals(JSON, auto("Accept", "application/problem+json", "User-Agent", BROWSER), "any +json type is JSON");
        assertEquals(JSON, auto("Accept", "text/html;q=0.5, application/json", "User-Agent", BROWSER), "quality decides");

        // With no Accept preference the caller decides: a browser User-Agent gives HTML, while
        // curl, no User-Agent at all, an XMLHttpRequest marker or an Origin header give JSON, the
        // last two even next to a browser User-Agent.
        assertEquals(HTML, AUTO.choose(browser), "a browser with no Accept preference gets HTML");
        assertEquals(JSON, auto("Accept", "*/*", "User-Agent", "curl/8.5.0"));
        assertEquals(JSON, auto(), "no user agent");
        assertEquals(JSON, auto("User-Agent", BROWSER, "X-Requested-With", "XMLHttpRequest"));
        assertEquals(JSON, auto("User-Agent", BROWSER, "Origin", "https://example.com"));
    }

    @Test
    void errorsSetTheirStatusAndHeaders() throws Exception {
        final Map<String, Object> sent = new HashMap<>();
        // Records the status code of setStatus under "status" and each addHeader name with its
        // value, so a repeated header name keeps only its last value. Every other call answers
        // false for boolean return types and null otherwise.
        final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
                    if (m.getName().equals("setStatus")) {
                        sent.put("status", a[0]);
                    } else if (m.getName().equals("addHeader")) {
                        sent.put((String) a[0], a[1]);
                    }
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });

        // The exception holds the allowed methods; serving a DELETE with it gives 405 and an Allow
        // header that joins them with ", ".
        new MethodNotAllowedException("GET", "POST").service(request("DELETE", "/x"), response);
        assertEquals(405, sent.get("status"));
        assertEquals("GET, POST", sent.get("Allow"));

        // Only statusCode and logLevel are read here; service is not called for this exception.
        final UserGeneratedContentNotAllowedException hidden = new UserGeneratedContentNotAllowedException();
        assertEquals(404, hidden.statusCode(), "not allowed is told as not found");
        assertEquals(ServletResponseException.AUDIT, hidden.logLevel());
    }
}
