/*
 * Holds a request's cookies keyed by name in first-seen order and rebuilds them through a
 * copy-on-change Builder. from() copies the container's cookies; when a name repeats, the later
 * cookie replaces the earlier one. modify() returns a Builder that records set cookies and a clear
 * flag. Its build() returns the existing instance when nothing would change, so callers can detect
 * edits by reference.
 */
package oracle.dbtools.http.servlet;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.HasSize;

class HttpRequestCookies implements HasSize {

    /**
     * Keyed by cookie name; the LinkedHashMap keeps insertion order for getCookies.
     */
    private final Map<String, Cookie> cookies;

    private HttpRequestCookies(final Map<String, Cookie> cookies) {
        this.cookies = cookies;
    }

    @Override
    public int size() {
        return cookies.size();
    }

    Cookie[] getCookies() {
        final Collection<Cookie> values = cookies.values();
        return values.toArray(new Cookie[values.size()]);
    }

    Builder modify() {
        return new Builder(this);
    }

    static HttpRequestCookies from(final HttpServletRequest request) {
        final Map<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();
        final Cookie[] existing = request.getCookies();
        // A null from the container gives an empty map.
        if (existing != null) {
            for (final Cookie cookie : existing) {
                cookies.put(cookie.getName(), cookie);
            }
        }
        return new HttpRequestCookies(cookies);
    }

    static class Builder {

        private boolean cleared;

        private final HttpRequestCookies existing;

        private final Map<String, Cookie> overrides;

        Builder(final HttpRequestCookies existing) {
            this.existing = existing;
            overrides = new LinkedHashMap<String, Cookie>();
        }

        HttpRequestCookies build() {

            // A new set is built only if overrides exist or a clear would actually remove
            // something. For example, existing {a} with clear then setCookie b gives {b}, and
            // existing {} with clear alone returns existing.
            final boolean isExistingEmpty = existing.isEmpty();

            if ((cleared && !isExistingEmpty) || !overrides.isEmpty()) {
                // a cleared builder starts from no cookies
                final Map<String, Cookie> modified = cleared ? new LinkedHashMap<String, Cookie>()
                        : new LinkedHashMap<String, Cookie>(existing.cookies);
                for (final Map.Entry<String, Cookie> override : overrides.entrySet()) {
                    modified.put(override.getKey(), override.getValue());
                }
                return new HttpRequestCookies(modified);
            }
            return existing;
        }

        Builder clear() {
            // Drops cookies set earlier in this builder, so clear followed by a set keeps only the
            // later cookies.
            overrides.clear();
            this.cleared = true;
            return this;
        }

        Builder setCookie(final String name, final String value) {
            // An earlier clear stays in force: the cookie is added to no existing cookies.
            overrides.put(name, new Cookie(name, value));
            return this;
        }

    }
}
