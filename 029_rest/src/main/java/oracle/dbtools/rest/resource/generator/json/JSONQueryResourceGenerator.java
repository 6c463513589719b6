/*
 * Serves the "json/query" resource with the page-offset pagination strategy. For each request it
 * runs the metadata's query bound against the request, then opens a pagination state from the
 * request and the metadata's pagination settings. It passes the rows and that state to
 * LegacyQueryResource to write the response. JSONFeedResourceGenerator inherits this flow and
 * swaps in its own generator.
 */
package oracle.dbtools.rest.resource.generator.json;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorPagination;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.LegacyQueryResource;

/**
 * A generator for the now legacy "query" resource type.
 */
@ResourceGeneratorDescription (
    label = @TranslatableText (type = ResourceGeneratorMessages.class, id = "JSON_QUERY_LABEL"), 
    description = @TranslatableText (type = ResourceGeneratorMessages.class, id = "JSON_QUERY_DESCRIPTION"), 
    example = "select * from emp"
)
@ResourceGeneratorPagination (PaginationStrategy.PAGE_OFFSET)
@Provides @Named ("json/query")
public class JSONQueryResourceGenerator implements ResourceGenerator {
    
    // Writes the response; JSONFeedResourceGenerator supplies a LegacyFeedResource here.
    private final LegacyQueryResource generator;
    private final JDBCResources jdbc;
    // Creates the per-request pagination state; injected and shared by every request this instance
    // serves.
    private final Pagination pagination;
    
    @Inject
    JSONQueryResourceGenerator(JDBCResources jdbc, LegacyQueryResource generator, Pagination pagination) {
        this.jdbc = jdbc;
        this.generator = generator;
        this.pagination = pagination;
        
    }
    
    // Pagination starts only after `executeQuery` succeeds, so a failing query never creates a
    // state. Statement and result set stay open until `generate` returns and are then closed in
    // reverse order. A SQLException from any step, including closing, goes through
    // `ResourceGeneratorErrors` before being rethrown.
    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        
        try (BindableQuery stmt = jdbc.query(metadata, request)) {
            try (ResultSet rs = stmt.executeQuery()) {
                // Combines request values with the resource's configured limit and strategy, as
                // held by the metadata.
                PaginationState state = pagination.startPagination(request, metadata.pagination());
                generator.generate(request, response, rs, state);
            }
        }
        catch (SQLException sqlException) {
            throw(ResourceGeneratorErrors.getInstance().handle(sqlException));
        }
        
    }
    
}
