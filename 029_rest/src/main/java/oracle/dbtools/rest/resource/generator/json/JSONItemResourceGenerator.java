/*
 * Registers a generator under "json/item" with translatable label and description. It takes the
 * same dependency types as the collection generator and passes ITEM to JSONResourceGeneratorBase,
 * which does all the request handling. Unlike the collection generator, it declares no pagination
 * strategy annotation.
 */
package oracle.dbtools.rest.resource.generator.json;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorSQLDependencies;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * A generator for JSON item resources.
 */
@ResourceGeneratorDescription (
    label = @TranslatableText (type = ResourceGeneratorMessages.class, id = "JSON_ITEM_LABEL"), 
    description = @TranslatableText (type = ResourceGeneratorMessages.class, id = "JSON_ITEM_DESCRIPTION"), 
    example = "select e.empno \"$.id\", e.* from emp e where e.empno = :id"
)
@Provides @Named ("json/item")
public class JSONItemResourceGenerator extends JSONResourceGeneratorBase implements ResourceGenerator {
    
    // Package-private and injected; everything is forwarded to the base, and ITEM selects the
    // single-item behaviour defined there.
    @Inject
    JSONItemResourceGenerator(JDBCResources jdbc, JDBCCollectionResources resources, 
                              Pagination pagination, ResourceGeneratorSQLDependencies sqlDeps) {
        super(jdbc, resources, pagination, ResourceType.ITEM, sqlDeps);
        
    }

    private static final Translatable LABEL = new TranslatableMessage(ResourceGeneratorMessages.class, 
        "JSON_ITEM_LABEL", "JSON Collection Item Query");
    
}
