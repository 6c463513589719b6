/*
 * Handles tenant mapping lookups by turning requests into identifiers and keeping one cache whose
 * loader tries each registered TenantMappingLoader in turn. The filter calls id and then mapping.
 * The dispatcher calls refresh with the request, which recomputes the identifier, so both derive
 * the key the same way.
 */
package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class TenantMappings {

    private final TenantMappingIdentifiers mappingIdentifiers;
    private final TenantMappingCache<TenantMappingIdentifier, TenantMapping> mappings;

    @Inject
    TenantMappings(Log log, Iterable<TenantMappingLoader> loaders, TenantMappingIdentifiers mappingIdentifiers) {
        this.mappings = new TenantMappingCache<>(log, loader(loaders));
        this.mappingIdentifiers = mappingIdentifiers;
    }

    /**
     * Drops every cached mapping, so later lookups with load set call the loaders again.
     */
    public TenantMappings clear() {
        this.mappings.clear();
        return this;
    }

    public TenantMappingIdentifier id(ServletRequest request) {
        return mappingIdentifiers.from(request);
    }

    public Optional<TenantMapping> mapping(TenantMappingIdentifier id, boolean load) throws IOException {
        return mappings.mapping(id, load);
    }

    public Optional<TenantMapping> refresh(HttpServletRequest request, TenantMapping existing) {
        TenantMappingIdentifier id = id(request);
        return refresh(id, existing);
    }

    public Optional<TenantMapping> refresh(TenantMappingIdentifier id, TenantMapping existing) {
        return this.mappings.refresh(id, existing);
    }

    private TenantMappingLoader loader(Iterable<TenantMappingLoader> loaders) {
        return new LoaderAggregator(loaders);
    }

    private final class LoaderAggregator implements TenantMappingLoader {

        private final Iterable<TenantMappingLoader> loaders;

        private LoaderAggregator(Iterable<TenantMappingLoader> loaders) {
            this.loaders = loaders;
        }

        @Override
        public Optional<TenantMapping> load(TenantMappingIdentifier id) throws IOException {
            // Loaders are tried in the injected collection's iteration order and the first present
            // result wins; an IOException from any loader ends the search and propagates, and with
            // no loaders or no match the result is empty.
            for (TenantMappingLoader loader : loaders) {
                Optional<TenantMapping> match = loader.load(id);
                if (match.isPresent()) {
                    return match;
                }
            }
            return Optional.empty();
        }

    }

}
