/*
 * A servlet request that is not changed in place. Changes are recorded on a Builder taken from
 * modify(), and build() then yields a new request. Every builder method except build returns the
 * builder, so calls can be chained before the final build().
 */
package oracle.dbtools.ords.embed.http;

import java.io.InputStream;
import java.security.Principal;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

/**
 * Immutable variant of {@link HttpServletRequest}.
 *
 * <p>
 * Changes are made through the {@link Builder} returned by {@link #modify()}.
 * </p>
 *
 */
public interface ImmutableHttpServletRequest extends HttpServletRequest {

    public interface Builder {

        public Builder addAttribute(String name, Object value);

        public Builder addCookie(String name, String value);

        public Builder addCookies(Map<String, String> namedValues);

        public Builder addHeader(String name, Iterable<String> values);

        public default Builder addHeader(CharSequence name, CharSequence value) {
            // Wraps the single value in a one-element list; both arguments are converted with
            // toString, so a null name or value throws NullPointerException.
            return addHeader(name.toString(), Arrays.asList(value.toString()));
        }

        // Arguments alternate between header name and header value
        public default Builder addHeaders(CharSequence... namedValues) {
            String[] values = new String[namedValues.length];
            // Steps two at a time, so an odd count makes namedValues[i + 1] run past the end and
            // throw ArrayIndexOutOfBoundsException. For example, ("Accept", "text/html", "X-Id",
            // "7") fills a four-element String array.
            for (int i = 0; i < namedValues.length; i += 2) {
                values[i] = namedValues[i].toString();
                values[i + 1] = namedValues[i + 1].toString();
            }
            // Passing a String[] makes the call resolve to the more specific abstract String
            // overload, not back to this method.
            return addHeaders(values);
        }

        public Builder addHeaders(String... namedValues);

        public Builder addParameter(String name, String value);

        public Builder basicAuth(String username, String password);

        public Builder body(InputStream stream);

        public ImmutableHttpServletRequest build();

        public Builder contentType(String contentType);

        public Builder contextPath(String contextPath);

        public Builder host(String host);

        public Builder method(String method);

        public Builder path(String requestUri);

        public Builder pathInfo(String pathInfo);

        public Builder port(int port);

        public Builder principal(Principal principal);

        public Builder principal(String name, String... roles);

        public Builder removeAttribute(String name);

        public Builder removeBody();

        public Builder removeHeaders(CharSequence name, CharSequence... values);

        public Builder removeParameter(String name);

        public Builder removePrincipal();

        public Builder scheme(String scheme);

        public Builder servletConfig(ServletConfig config);

        public Builder setParameter(String name, String value);
    }

    public Builder modify();
}
