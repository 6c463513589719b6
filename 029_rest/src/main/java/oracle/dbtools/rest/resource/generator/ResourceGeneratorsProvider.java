/*
 * Implements ResourceGenerators by indexing, once at construction, every class registered as a
 * ResourceGenerator provider under its @Named value. Two maps share that key. One maps to the
 * class, which generate uses to create a new instance through the injected Factory on each call.
 * The other maps to the pagination strategy taken from @ResourceGeneratorPagination. The metadata
 * builders are passed straight through to ResourceGeneratorMetadataImpl.
 */
package oracle.dbtools.rest.resource.generator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Dependencies;
import oracle.dbtools.common.di.Factory;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * Resource generator factory
 */
@Provides
public class ResourceGeneratorsProvider
    implements
    ResourceGenerators
{
    /**
     * Factory for generator instances
     */
    private final Factory factory;
    /**
     * Supported generators
     */
    private final Map<String, Class<? extends ResourceGenerator>> generators;
    /**
     * Generator pagination strategy
     */
    private final Map<String, PaginationStrategy> paginationStrategies;

    /**
     * create a new generators
     * 
     * @param dependencies
     * @param factory
     */
    @Inject
    ResourceGeneratorsProvider(Dependencies dependencies,
        Factory factory)
    {
        this.factory = factory;

        // Identify supported providers
        generators = new HashMap<>();
        paginationStrategies = new HashMap<>();
        for (Class<?> generatorType : dependencies.providers(ResourceGenerator.class)) {

            Named named = generatorType.getAnnotation(Named.class);
            if (named == null) {
                // A provider without @Named would have no key, so construction fails outright
                // instead of leaving that provider unreachable.
                throw new IllegalStateException(generatorType + " lacks @Named annotation");
            }
            @SuppressWarnings("unchecked") Class<? extends ResourceGenerator> typed = (Class<? extends ResourceGenerator>)generatorType;
            // HashMap.put means that when two providers share a name, the one iterated later
            // replaces the earlier one in both maps.
            generators.put(named.value(), typed);
            ResourceGeneratorPagination pagination = generatorType.getAnnotation(ResourceGeneratorPagination.class);
            // A registered generator without the annotation is stored as NONE, which differs from
            // the ITEM_OFFSET returned for unknown names.
            PaginationStrategy paginationStrategy = pagination == null ? PaginationStrategy.NONE : pagination.value();
            paginationStrategies.put(named.value(), paginationStrategy);
        }
    }

    @Override
    public ResourceGeneratorMetadata.Builder builder() {

        return ResourceGeneratorMetadataImpl.builder();
    }

    @Override
    public ResourceGeneratorMetadata.Builder builder(ResourceGeneratorMetadata existing) {

        return ResourceGeneratorMetadataImpl.builder(existing);
    }

    @Override
    public void generate(String sourceType,
        ResourceGeneratorMetadata metadata,
        HttpServletRequest request,
        HttpServletResponse response)
        throws ServletException, IOException
    {
        Class<? extends ResourceGenerator> generatorType = generators.get(sourceType);
        if (generatorType == null) {
            // An unregistered type name fails with the name as the message, before anything is
            // written to the response.
            throw new IllegalArgumentException(sourceType);
        }

        // A new generator instance is created for each call, so no generator object is shared
        // between requests on this path.
        ResourceGenerator generator = (ResourceGenerator)factory.newInstance(generatorType);
        generator.service(metadata, request, response);
    }

    @Override
    public PaginationStrategy paginationStrategy(String generatorType) {

        // Null and unregistered names both fall back to ITEM_OFFSET. For example, a name
        // registered without @ResourceGeneratorPagination gives NONE, but a misspelling of that
        // name gives ITEM_OFFSET.
        if (generatorType == null) {
            return PaginationStrategy.ITEM_OFFSET;
        }
        PaginationStrategy paginationStrategy = paginationStrategies.get(generatorType);
        if (paginationStrategy == null) {
            return PaginationStrategy.ITEM_OFFSET;
        }
        return paginationStrategy;
    }
}
