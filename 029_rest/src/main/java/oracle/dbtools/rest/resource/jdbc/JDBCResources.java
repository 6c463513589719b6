package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

public interface JDBCResources {
    /**
     * Create a call with parameters from the HTTP Servlet Request
     * @param metadata generator metadata
     * @param request the HTTP servlet request
     * @return bindable call
     * @throws SQLException
     * @throws IOException
     */
    BindableCall call (final ResourceGeneratorMetadata  metadata, HttpServletRequest request) throws SQLException, IOException;

    /**
     * Return the generator metadata for the chosen-resource.
     * @param chosenResource the chosen resource
     * @return generator metadata
     */
    ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosenResource);

    /**
     * View scoped parameters obtained from the bindable call invocation
     * @param metadata resource metadata
     * @param results results from the bindable call
     * @return view scoped outbound parameters and headers
     */
    JDBCResourcesProvider.CallResults outboundParameters(ResourceGeneratorMetadata metadata, BindableCallResults results);

    /**
     * Create a query with parameters from the HTTP Servlet Request
     * @param metadata generator metadata
     * @param request the HTTP servlet request
     * @return bindable query
     * @throws SQLException
     * @throws IOException
     */
    BindableQuery query (final ResourceGeneratorMetadata  metadata, HttpServletRequest request) throws SQLException, IOException, BadRequestException;

    /**
     * Packs the request's IN and INOUT parameter values, keyed by parameter name.
     */
    ImmutableMap<String, Object> parameters(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws IOException;

    /**
     * Builds the query statement, applying any JSON filter and pagination.
     */
    Statement queryStatement(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws BadRequestException;

}
