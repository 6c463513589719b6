/*
 * Base for URL mappings that wrap one non-null RequestMapper and run it inside a request scope
 * built for the mapping. doFilter derives a builder from the request's current services and
 * registers the mapper and this mapping in it. Subclasses can then add services, and the request
 * is wrapped in a URLMappedRequest. Subclasses can also replace the wrapped request before the
 * mapper's doFilter runs with the chain. Ordering, equality and hashing depend only on the mapper,
 * and refresh, resolve and isStale are no-ops unless overridden.
 */
package oracle.dbtools.url.mapping;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.ServletRequests;

public abstract class URLMappingBase implements URLMapping {

    protected URLMappingBase(final RequestMapper mapper) {
        Objects.requireNonNull(mapper);
        this.mapper = mapper;
    }

    @Override
    public final int compareTo(final URLMapping o) {
        // COMPARATOR puts null before non-null and otherwise defers to the mappers' compareTo;
        // since this is never null, a null argument gives 1.
        final int diff = COMPARATOR.compare(this, o);
        return diff;
    }

    @Override
    public final void doFilter(final ServletRequest request,
                               final ServletResponse response,
                               final FilterChain chain) throws IOException, ServletException {
        final Services existing = SERVLET_REQUESTS.services(request);
        // Starts from a builder derived from the request's current scope, so the mapping's scope
        // is built from what the request already carries.
        final Services.Builder services = existing.modify();
        try {
            services.set(RequestMapper.class, mapper);
            services.set(URLMapping.class, this);
            // Runs after the two set calls, so a subclass sees them and may replace them, and
            // before URLMappedRequest.from builds the scope.
            addServices(request, services);
            // Closing at the end of this block releases the scope once the mapper returns, unless
            // the request went async, in which case URLMappedRequest closes it on completion.
            try (final URLMappedRequest withUrlMappedScope = URLMappedRequest.from(request, services)) {
                final ServletRequest modified = modify(withUrlMappedScope);
                try {
                    mapper.doFilter(modified, response, chain);
                } catch (final ServletResponseException e) {
                    // The exception returned by the hook is the one thrown, so a subclass may
                    // translate or replace it; the default returns it unchanged.
                    throw onServletResponseException(modified, e);
                }
            }
        } catch (final TargetNotAvailableException e) {
            throw e;
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Accepts any URLMappingBase subclass, so two mappings of different concrete classes with
        // equal mappers compare equal.
        if (!(obj instanceof URLMappingBase)) {
            return false;
        }

        final URLMappingBase other = (URLMappingBase) obj;
        if (mapper == null) {
            if (other.mapper != null) {
                return false;
            }
        } else if (!mapper.equals(other.mapper)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result =
                prime * result +
                        ((mapper == null) ? 0 : mapper.hashCode());
        return result;
    }

    @Override
    public boolean isStale() {
        return false;
    }

    @Override
    public final RequestMapper mapper() {
        return mapper;
    }

    @Override
    public abstract URLMapping.Builder modify();

    @Override
    public URLMapping refresh() {
        return this;
    }

    @Override
    public URLMapping resolve(final ServletRequest request) throws TargetNotAvailableException {
        return this;
    }

    @Override
    public String toString() {
        return "URLMapping [mapper=" + mapper + "]";
    }

    protected void addServices(final ServletRequest request, final Services.Builder services) {
        // do nothing
    }

    protected ServletRequest modify(final ServletRequest request) {
        return request;
    }

    protected ServletResponseException onServletResponseException(final ServletRequest request,
                                                                  final ServletResponseException e) {
        return e;
    }

    protected Services services(final ServletRequest request) {
        return SERVLET_REQUESTS.services(request);
    }

    private final RequestMapper mapper;

    private static final ServletRequests SERVLET_REQUESTS = ServletRequests.getInstance();

    public static abstract class BuilderBase implements URLMapping.Builder {

        @Override
        public URLMapping.Builder mapper(final RequestMapper mapper) {
            this.mapper = mapper;
            return this;
        }

        protected RequestMapper mapper() {
            return mapper;
        }

        private RequestMapper mapper;
    }

}
