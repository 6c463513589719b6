/*
 * Builds a dynamic proxy of HttpServletRequest whose handler switches on the name of the called
 * method. The path is split once at its first '?': the part before gets the /ords prefix and
 * serves as the request URI and path info, and the part after becomes the query string. Headers
 * are looked up case-insensitively in an alternating name/value array. Attributes live in a map
 * captured for each request, so a setAttribute is seen by later getAttribute calls on the same
 * proxy.
 */
package oracle.dbtools.http;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Minimal {@link HttpServletRequest}s for unit tests: method, URI (context path {@code /ords}),
 * headers and attributes; other methods answer null, 0 or false.
 */
public final class TestRequests {

    private TestRequests() {
    }

    /**
     * @param path the path after the context path, may carry a query string
     * @param headers header names and values, alternating
     */
    public static HttpServletRequest request(final String method, final String path, final String... headers) {
        // Example: "/x?a=1" gives q=2, a URI of "/ords/x" and the query "a=1"; "/x" gives q=-1 and
        // a null query.
        final int q = path.indexOf('?');
        final String uri = CONTEXT + (q == -1 ? path : path.substring(0, q));
        final Map<String, Object> attributes = new HashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(TestRequests.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
                    switch (m.getName()) {
                    case "getMethod":
                        return method;
                    case "getRequestURI":
                        return uri;
                    case "getQueryString":
                        return q == -1 ? null : path.substring(q + 1);
                    case "getContextPath":
                        return CONTEXT;
                    case "getServletPath":
                        return "";
                    case "getPathInfo":
                        // The servlet path is empty, so path info is the URI with only the context
                        // removed: "/ords/x" gives "/x".
                        return uri.substring(CONTEXT.length());
                    case "getScheme":
                        return "http";
                    case "getServerName":
                        return "localhost";
                    case "getServerPort":
                        return 8080;
                    case "getHeader":
                        // getHeader returns the first value given for the name, or null when no
                        // name matches.
                        final List<String> values = headers(headers, (String) args[0]);
                        return values.isEmpty() ? null : values.get(0);
                    case "getHeaders":
                        return Collections.enumeration(headers(headers, (String) args[0]));
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "setAttribute":
                        attributes.put((String) args[0], args[1]);
                        return null;
                    case "removeAttribute":
                        attributes.remove(args[0]);
                        return null;
                    case "toString":
                        return method + " " + uri;
                    // Every other method answers by its return type: false for boolean, 0 for int
                    // and long, and null otherwise, which includes void methods and object types.
                    default:
                        final Class<?> type = m.getReturnType();
                        return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0)
                                : type == long.class ? Long.valueOf(0) : null;
                    }
                });
    }

    private static List<String> headers(final String[] headers, final String name) {
        final List<String> values = new ArrayList<>();
        // The bound i + 1 < length skips a trailing name that has no value instead of reading past
        // the end of the array, and the match ignores case, so "accept" finds "Accept".
        for (int i = 0; i + 1 < headers.length; i += 2) {
            if (headers[i].equalsIgnoreCase(name)) {
                values.add(headers[i + 1]);
            }
        }
        return values;
    }

    /**
     * The context path is put in front of every request URI and is also what getContextPath
     * returns.
     */
    private static final String CONTEXT = "/ords";
}
