/*
 * Runs resource generators by type name: generate hands a request to the generator registered
 * under sourceType, paginationStrategy reports how that type's output is paged, and the two
 * builders create new generator metadata or copy existing metadata.
 */
package oracle.dbtools.rest.resource.generator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

public interface ResourceGenerators {

    void generate(String sourceType,
        ResourceGeneratorMetadata metadata,
        HttpServletRequest request,
        HttpServletResponse response)
        throws ServletException, IOException;

    PaginationStrategy paginationStrategy(String generatorType);

    ResourceGeneratorMetadata.Builder builder();

    ResourceGeneratorMetadata.Builder builder(ResourceGeneratorMetadata existing);
}
