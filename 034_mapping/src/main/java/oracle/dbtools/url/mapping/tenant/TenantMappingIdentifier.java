/*
 * A key for tenant mapping lookups and cache entries. The one concrete kind shown wraps a host
 * name that is lowercased on creation, so equality and hashing ignore case. For example,
 * ofHost("Example.COM") and ofHost("example.com") are equal and share one cache entry. An
 * identifier can also turn an existing request mapper into one set to its host.
 */
package oracle.dbtools.url.mapping.tenant;

import java.util.Objects;

import oracle.dbtools.url.mapping.RequestMapper;

/**
 * Contextual elements to resolve database tenant mappings.
 */
public abstract class TenantMappingIdentifier {

    private static class HostIdentifier extends TenantMappingIdentifier {

        private final String host;

        HostIdentifier(String host) {
            this.host = host;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof HostIdentifier)) {
                return false;
            }
            HostIdentifier other = (HostIdentifier) obj;
            return Objects.equals(host, other.host);
        }

        @Override
        public int hashCode() {
            return Objects.hash(host);
        }

        @Override
        public RequestMapper modify(RequestMapper existing) {
            return existing.modify().host(host).build();
        }

        @Override
        public String toString() {
            return host;
        }

    }

    protected TenantMappingIdentifier() {
        super();
    }

    /**
     * Re-declared abstract so every subclass must supply its own equality and hashing, which the
     * cache relies on for its keys.
     */
    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();

    public abstract RequestMapper modify(RequestMapper existing);

    @Override
    public abstract String toString();

    /**
     * Returns null for any identifier that is not host based.
     */
    public static String host(TenantMappingIdentifier id) {
        if (id instanceof HostIdentifier) {
            return ((HostIdentifier) id).host;
        }
        return null;
    }

    public static TenantMappingIdentifier ofHost(String host) {
        Objects.requireNonNull(host);
        return new HostIdentifier(host.toLowerCase());
    }

}
