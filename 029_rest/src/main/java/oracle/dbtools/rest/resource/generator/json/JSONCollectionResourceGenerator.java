/*
 * Registers a generator under the name "json/collection" with the item-offset pagination strategy
 * and translatable label and description. All request handling is inherited from
 * JSONResourceGeneratorBase. This class only passes its injected dependencies and the COLLECTION
 * resource type to that base.
 */
package oracle.dbtools.rest.resource.generator.json;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorPagination;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorSQLDependencies;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * A generator for JSON collection resources.
 */
@ResourceGeneratorDescription (
    label = @TranslatableText (type = ResourceGeneratorMessages.class, id = "JSON_COLLECTION_LABEL"), 
    description = @TranslatableText (type = ResourceGeneratorMessages.class, id = "JSON_COLLECTION_DESCRIPTION"), 
    example = "select e.empno \"$.id\", e.ename from emp e"
)
@ResourceGeneratorPagination (PaginationStrategy.ITEM_OFFSET)
@Provides @Named ("json/collection")
public class JSONCollectionResourceGenerator extends JSONResourceGeneratorBase implements ResourceGenerator {

    // Passes the injected services to the base unchanged. COLLECTION is the only argument that
    // differs from the item generator, which takes the same dependency types and passes ITEM.
    @Inject
    public JSONCollectionResourceGenerator(JDBCResources jdbc, JDBCCollectionResources resources, 
                                           Pagination pagination, ResourceGeneratorSQLDependencies sqlDeps) {
        super(jdbc, resources, pagination, ResourceType.COLLECTION, sqlDeps);
        
    }
    
    
}
