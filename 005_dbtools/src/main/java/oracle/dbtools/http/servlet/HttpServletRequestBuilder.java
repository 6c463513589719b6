/*
 * Declares a fluent builder for servlet requests in which every setter returns this builder type,
 * narrowing the inherited builder's return types so calls can be chained. Two default methods are
 * built on the abstract ones: cookies from a map go through addCookie one entry at a time, and
 * basic credentials become an Authorization header through addHeaders. The static builder method
 * starts from an existing request, splitting it into components and returning their modifying
 * builder, and build yields an immutable request.
 */
package oracle.dbtools.http.servlet;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpHeader;

public interface HttpServletRequestBuilder extends oracle.dbtools.ords.embed.http.ImmutableHttpServletRequest.Builder {
    @Override
    HttpServletRequestBuilder addAttribute(String key, Object value);

    @Override
    HttpServletRequestBuilder addCookie(String name, String value);

    @Override
    default HttpServletRequestBuilder addCookies(Map<String, String> cookies) {
        // Each map entry is added in the map's iteration order; an empty map adds nothing and
        // still returns this builder.
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            this.addCookie(entry.getKey(), entry.getValue());
        }

        return this;
    }

    @Override
    HttpServletRequestBuilder addHeaders(String... headers);

    @Override
    HttpServletRequestBuilder addParameter(String name, String value);

    @Override
    default HttpServletRequestBuilder basicAuth(String username, String password) {
        // The initial capacity fits username, colon and password; a null username or password
        // throws here when its length is read.
        StringBuilder builder = new StringBuilder(username.length() + password.length() + 1);
        builder.append(username);
        builder.append(':');
        builder.append(password);
        byte[] bytes = Text.getBytes(builder.toString());
        String encoded = Base64.byteArrayToBase64(bytes);

        // The header value is the word Basic, one space, then the Base64 text of the bytes of
        // username:password.
        builder = new StringBuilder();
        builder.append("Basic ");
        builder.append(encoded);
        return addHeaders(HttpHeader.AUTHORIZATION.text(), builder.toString());
    }

    @Override
    HttpServletRequestBuilder body(InputStream body);

    @Override
    ImmutableHttpServletRequest build();

    @Override
    HttpServletRequestBuilder contentType(String contentType);

    @Override
    HttpServletRequestBuilder contextPath(String contextPath);

    @Override
    HttpServletRequestBuilder host(String host);

    @Override
    HttpServletRequestBuilder method(String method);

    @Override
    HttpServletRequestBuilder path(String path);

    @Override
    HttpServletRequestBuilder pathInfo(String pathInfo);

    @Override
    HttpServletRequestBuilder port(int port);

    /**
     * Unlike the neighbouring setters this overload carries no override annotation, and it takes
     * an already resolved principal instead of a name and roles.
     */
    HttpServletRequestBuilder principal(RoleBasedPrincipal principal);

    @Override
    HttpServletRequestBuilder principal(String name, String... roles);

    @Override
    HttpServletRequestBuilder removeAttribute(String key);

    @Override
    HttpServletRequestBuilder removeBody();

    @Override
    HttpServletRequestBuilder removeHeaders(CharSequence name, CharSequence... values);

    @Override
    HttpServletRequestBuilder removeParameter(String name);

    @Override
    HttpServletRequestBuilder removePrincipal();

    @Override
    HttpServletRequestBuilder scheme(String scheme);

    @Override
    HttpServletRequestBuilder servletConfig(ServletConfig config);

    @Override
    HttpServletRequestBuilder setParameter(String name, String value);

    public static HttpServletRequestBuilder builder(HttpServletRequest http) {
        HttpRequestComponents components = HttpRequestComponents.from(http);
        return components.modify();
    }
}
