/*
 * Builds a resource's call statement and query statement from its generator metadata.
 */
package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

public interface JDBCResourceStatements {
    Statement call (ResourceGeneratorMetadata metadata);
    Statement query(ResourceGeneratorMetadata metadata);
}
