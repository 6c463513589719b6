package oracle.dbtools.common.headers;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Response headers that a handler's output may not set, because they concern the connection
 * rather than the response (the hop-by-hop headers of RFC 7230), and any others added.
 */
public final class IgnoredResponseHeaders {

    public static final class Builder {

        private Builder(final Set<String> names) {
            // A copy, so ignoring more names never changes the instance being modified.
            this.names = new TreeSet<>(names);
        }

        public Builder ignore(final CharSequence name) {
            // Stored in lower case so that isIgnored can compare names ignoring case.
            names.add(name.toString().toLowerCase(Locale.ROOT));
            return this;
        }

        public IgnoredResponseHeaders build() {
            return new IgnoredResponseHeaders(names);
        }

        private final Set<String> names;
    }

    private IgnoredResponseHeaders(final Set<String> names) {
        this.names = Collections.unmodifiableSet(new TreeSet<>(names));
    }

    public static IgnoredResponseHeaders getInstance() {
        return INSTANCE;
    }

    /**
     * @return true when the header is ignored (names compared ignoring case)
     */
    public boolean isIgnored(final CharSequence name) {
        // A null name is never ignored.
        return name != null && names.contains(name.toString().toLowerCase(Locale.ROOT));
    }

    public Builder modify() {
        // Starts from this instance's names; the shared instance itself stays as it is.
        return new Builder(names);
    }

    @Override
    public String toString() {
        return "IgnoredResponseHeaders " + names;
    }

    /**
     * The hop-by-hop headers, ignored by default; modify adds more.
     */
    private static final IgnoredResponseHeaders INSTANCE = new Builder(Collections.emptySet()).ignore("Connection")
            .ignore("Keep-Alive").ignore("Proxy-Authenticate").ignore("Proxy-Authorization").ignore("TE")
            .ignore("Trailer").ignore("Transfer-Encoding").ignore("Upgrade").build();

    private final Set<String> names;
}
