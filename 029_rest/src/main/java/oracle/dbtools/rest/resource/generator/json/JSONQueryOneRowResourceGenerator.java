/*
 * Serves the "json/query;type=single" resource. It runs the query described by the metadata, with
 * values taken from the request, and hands the resulting rows to LegacyQueryOneRowResource, which
 * writes the response. Unlike JSONQueryResourceGenerator, it starts no pagination state, and its
 * class carries no pagination annotation.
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
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.LegacyQueryOneRowResource;

/**
 * A generator for the now legacy "single" resource type.
 */
@ResourceGeneratorDescription (
    label = @TranslatableText (type = ResourceGeneratorMessages.class, id = "JSON_QUERY_SINGLE_LABEL"), 
    description = @TranslatableText (type = ResourceGeneratorMessages.class, id = "JSON_QUERY_SINGLE_DESCRIPTION"), 
    example = "select * from emp where empno = :id"
)
@Provides @Named ("json/query;type=single")
public class JSONQueryOneRowResourceGenerator implements ResourceGenerator {
    
    // Writes the response from the result set; this class never reads rows itself.
    private final LegacyQueryOneRowResource generator;
    // Builds a bindable query from the metadata and the request.
    private final JDBCResources jdbc;
    
    @Inject
    JSONQueryOneRowResourceGenerator(JDBCResources jdbc, LegacyQueryOneRowResource generator) {
        this.jdbc = jdbc;
        this.generator = generator;
        
    }
    
    // The statement and result set are closed in reverse order after `generate` returns or throws,
    // so the generator must finish reading rows within that call. Any SQLException from building,
    // executing or closing is passed to `ResourceGeneratorErrors`, and the result is thrown, so
    // callers see only the exception types this method declares or unchecked ones.
    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        
        try (BindableQuery stmt = jdbc.query(metadata, request)) {
            try (ResultSet rs = stmt.executeQuery()) {
                generator.generate(request, response, rs);
            }
        }
        catch (SQLException sqlException) {
            throw(ResourceGeneratorErrors.getInstance().handle(sqlException));
        }
        
    }
    
}
