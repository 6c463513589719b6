package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * A kind of resource defined in the database that can describe the generator metadata of a chosen
 * resource handler.
 */
public interface JDBCResource {

    /**
     * @param chosen the chosen resource handler
     * @return its generator metadata, or null when this kind of resource does not handle it
     */
    ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosen);
}
