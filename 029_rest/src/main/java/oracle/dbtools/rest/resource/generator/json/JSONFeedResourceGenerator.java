/*
 * Registers the "json/query;type=feed" generator with the page-offset pagination strategy. It
 * reuses JSONQueryResourceGenerator's request flow without change: run the query, start
 * pagination, hand rows to a generator. It substitutes LegacyFeedResource as the object that
 * writes the response.
 */
package oracle.dbtools.rest.resource.generator.json;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorPagination;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.LegacyFeedResource;

/**
 * A generator for the now legacy "feed" resource type.
 */
@ResourceGeneratorDescription (
    label = @TranslatableText (type = ResourceGeneratorMessages.class, id = "JSON_FEED_LABEL"), 
    description = @TranslatableText (type = ResourceGeneratorMessages.class, id = "JSON_FEED_DESCRIPTION"), 
    example = "select e.empno, e.empno, e.ename from emp e"
)
@ResourceGeneratorPagination (PaginationStrategy.PAGE_OFFSET)
@Provides @Named ("json/query;type=feed")
public class JSONFeedResourceGenerator extends JSONQueryResourceGenerator implements ResourceGenerator {

    // LegacyFeedResource is passed where the superclass expects a LegacyQueryResource, so the
    // inherited `service` calls the feed's `generate` with the same result set and pagination
    // state.
    @Inject
    JSONFeedResourceGenerator(JDBCResources jdbc, LegacyFeedResource generator, Pagination pagination) {
        super(jdbc, generator, pagination);
        
    }
    
}
