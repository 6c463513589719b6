package oracle.dbtools.url.mapping;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Default {@link RequestMappers}.
 */
@ApplicationScoped
@Provides
public class RequestMappersProvider implements RequestMappers {

    @Inject
    public RequestMappersProvider() {
    }

    @Override
    public RequestMapper anyPath() {
        return new RequestMapperImpl(RequestMapperImpl.ANY_ROUTE);
    }

    @Override
    public RequestMapper basePath(final String basePath) {
        return anyPath().modify().basePath(basePath).build();
    }

    @Override
    public RequestMapper host(final String host) {
        return anyPath().modify().host(host).build();
    }

}
