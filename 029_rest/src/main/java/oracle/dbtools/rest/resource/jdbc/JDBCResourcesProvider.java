/*
 * Turns generator metadata and an HTTP request into bound JDBC calls and queries on a connection
 * taken once at construction. parameters() configures a request parser from the metadata's IN and
 * INOUT parameters (aliases, header or URI source, Java types, database datatypes) and packs the
 * request values into an immutable map. call() and query() bind that map to statements from
 * JDBCResourceStatements, and the query statement also gains a JSON filter from the "q" request
 * parameter and then pagination. After a call runs, outboundParameters gathers non-IN values,
 * including implicit ones, and splits them by alias into response headers and view parameters.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.common.immutables.MultiMaps;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.requests.ImplicitParameter;
import oracle.dbtools.rest.requests.RequestBodyParsing;
import oracle.dbtools.rest.requests.RequestParameters;
import oracle.dbtools.rest.requests.RequestParametersParser;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.jdbc.marshal.JSONDBUnmarshalEventHandler;
import oracle.dbtools.rest.resource.jdbc.marshal.JSONDBUnmarshalEventHandlerImpl;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

@Provides
public class JDBCResourcesProvider implements JDBCResources {
    /**
     * Outbound results of a call: multi-valued string headers for the response and parameters for
     * the view.
     */
    public interface CallResults extends ParameterResult {
        ImmutableMultiMap<String, String> headers();

        @Override
        ImmutableMap<String, Object> parameters();
    }

    private static class CallResultsImpl implements CallResults {
        public CallResultsImpl(ImmutableMultiMap<String, String> headers, ImmutableMap<String, Object> parameters) {
            this.headers = headers;
            this.parameters = parameters;
        }

        private final ImmutableMultiMap<String, String> headers;
        private final ImmutableMap<String, Object> parameters;

        @Override
        public ImmutableMultiMap<String, String> headers() {
            return headers;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("CallResultsImpl [headers=");
            builder.append(headers);
            builder.append(", parameters=");
            builder.append(parameters);
            builder.append("]");
            return builder.toString();
        }

        @Override
        public ImmutableMap<String, Object> parameters() {
            return parameters;
        }
    }

    private final ClauseBuilder clauseBuilder;
    /**
     * The single connection fetched at construction, shared by every call and query this instance
     * creates.
     */
    private final Connection conn;
    /**
     * Create bindable items.
     */
    private final JDBCStatements jdbc;
    /**
     * Resources asked in iteration order for generator metadata.
     */
    private final Iterable<JDBCResource> jdbcResources;
    private final Maps maps;
    private final MultiMaps multiMaps;
    /** JDBC specific pagination handler. */
    private final JDBCPagination pagination;
    /** Request parameter and body parsing. */
    private final RequestParameters requests;
    /**
     * Create resource generation statements.
     */
    private final JDBCResourceStatements stmts;

    /**
     * Create a JDBC resource generator.
     * @param connections injected resource generator configuration
     * @param jdbc JDBC API adapters
     * @param requests access to the packed parameters within the HTTP servlet request
     * @param stmts resource generation statements
     * @param pagination JDBC specific pagination handler
     */
    @Inject
    public JDBCResourcesProvider(ResourceGeneratorConnections connections, JDBCStatements jdbc, final RequestParameters requests, final JDBCResourceStatements stmts,
            final JDBCPagination pagination, ClauseBuilder clauseBuilder, Iterable<JDBCResource> jdbcResources) {
        // getConnection is called once here and not again for each request.
        this.conn = connections.getConnection();
        this.jdbc = jdbc;
        this.stmts = stmts;
        this.requests = requests;
        this.maps = Immutables.maps();
        this.multiMaps = Immutables.multiMaps();
        this.pagination = pagination;
        this.clauseBuilder = clauseBuilder;
        this.jdbcResources = jdbcResources;
    }

    @Override
    public BindableCall call(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws SQLException, IOException {
        // Request values are packed first, then bound by name to the generated call.
        ImmutableMap<String, Object> parameters = parameters(metadata, request);
        Statement stmt = stmts.call(metadata);
        BindableCall call = null;
        call = jdbc.call(conn, stmt);
        call.bind(parameters);
        return call;
    }

    @Override
    public ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosenResource) {
        ResourceGeneratorMetadata metadata = null;
        // The first resource that returns non-null metadata wins, so iteration order decides
        // between resources that both recognise the choice.
        for (JDBCResource jdbcResource : jdbcResources) {
            metadata = jdbcResource.generatorMetadata(chosenResource);
            if (metadata != null) {
                break;
            }
        }

        if (metadata == null) {
            // No resource recognised the chosen resource, which is treated as an internal error
            // and not a client error.
            throw new IllegalStateException("Could not generate metadata for: " + chosenResource);
        }
        return metadata;
    }

    @Override
    public CallResults outboundParameters(ResourceGeneratorMetadata metadata, BindableCallResults results) {
        ImmutableMap.Builder<String, Object> params = maps.<String, Object>builder();
        ImmutableMultiMap.Builder<String, String> headers = multiMaps.<String, String>builder();
        // Parameters that the executed statement reports as implicit outbound ones are added
        // unless already declared.
        ResourceGeneratorMetadata withImplicits = withImplicitOutboundParameters(metadata, results.call().statement());
        for (ResourceGeneratorParameter parameter : withImplicits.parameters()) {
            if (ParameterAccess.IN == parameter.access()) {
                // Skip input only parameters
                continue;
            }
            // Retrieve the outbound parameter
            Object value = results.get(parameter.name(), parameter.type());
            // Null outbound values produce neither a header nor a view parameter.
            if (value == null) {
                continue;
            }

            // Check if the parameter has been aliased for view use 
            String alias = withImplicits.getAlias(parameter);
            // Header values are converted to strings and added to a multimap, so a repeated alias
            // gives several header values; other kinds become view parameters under the alias.
            if (ResourceGeneratorParameter.Kind.HEADER == parameter.kind()) {
                headers.add(alias, PrimitiveTypes.string(value));
            } else {
                params.add(alias, value);
            }
        }
        return new CallResultsImpl(headers.build(), params.build());
    }

    /**
     * Add the definition for implicit outbound parameters to the metadata.
     * @param metadata already defined metadata
     * @param stmt generated statement
     * @return updated metadata to include implicit parameters
     */
    private ResourceGeneratorMetadata withImplicitOutboundParameters(ResourceGeneratorMetadata metadata, Statement stmt) {
        boolean changed = false;
        ResourceGeneratorMetadata.Builder modified = metadata.modify();

        for (ResourceGeneratorParameter implicitParameter : ImplicitParameter.outbound(stmt)) {
            // Only add implicit parameters if this has not been explicitly defined.
            if (!metadata.uses(implicitParameter.name())) {
                modified.add(implicitParameter);
                changed = true;
            }
        }
        // Returns the original metadata when nothing was added, so no rebuild happens.
        return changed ? modified.build() : metadata;
    }

    @Override
    public ImmutableMap<String, Object> parameters(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws IOException {
        Iterable<? extends ResourceGeneratorParameter> resourceParameters = metadata.parameters();
        JSONDBUnmarshalEventHandler.Builder parameterHander = JSONDBUnmarshalEventHandlerImpl.builder();
        ImmutableMap.Builder<String, DataType> datatypeMap = maps.builder();
        RequestParametersParser.Builder parser = requests.requestParser();
        // Body parsing rules come from the call statement even when the values feed a query.
        parser.requestBodyParsing(requestBodyParsing(metadata));
        parser.pattern(metadata.pattern());
        // The raw statement text is passed to the parser as the filter statement.
        parser.filterStatement(metadata.content().text());
        parser.pagination(metadata.pagination());
        Map<String, Class<?>> declaredTypes = new HashMap<>();
        // Process the parameters in the statement
        for (ResourceGeneratorParameter parameter : resourceParameters) {
            ParameterAccess access = parameter.access();

            // Only process IN and IN OUT parameters
            boolean process = ParameterAccess.IN == access || ParameterAccess.INOUT == access;
            if (!process) {
                continue;
            }

            // The alias is the name the request uses and is mapped to the statement parameter
            // name, through a header when the kind is HEADER and through URI aliasing otherwise.
            String alias = metadata.getAlias(parameter);
            if (ResourceGeneratorParameter.Kind.HEADER == parameter.kind()) {
                parser.header(alias, parameter.name());
            } else {
                parser.uriAliasing(alias, parameter.name());
            }
            if (parameter.datatype() != null) {
                // The datatype map is keyed by alias, not by parameter name.
                datatypeMap.add(alias, parameter.datatype());
            }
            Class<?> type = parameter.type();
            declaredTypes.put(parameter.name(), type);
            // For an array type, the parser is given the element type so each request value is
            // parsed as one element; String[] is parsed as String.
            if (type.isArray()) {
                parser.parameterType(parameter.name(), type.getComponentType());
            } else {
                parser.parameterType(parameter.name(), type);
            }
        }
        // Database datatypes reach the JSON unmarshal handler, which is then added to the parser.
        parameterHander.dataTypeMap(datatypeMap.build());
        parser.add(parameterHander);

        // Pack the HTTP servlet request parameters
        RequestParametersParser requestParser = parser.build();
        MultiMap<String, ?> params = requestParser.parameters(request);

        ImmutableMap.Builder<String, Object> parameters = maps.builder();
        for (String parameterName : params.keySet()) {
            Class<?> type = declaredTypes.get(parameterName);
            // Names declared with an array type gather every packed value into an Object[], so two
            // values give a length-2 array whatever the declared element type.
            if (type != null && type.isArray()) {
                Collection<?> values = params.values(parameterName);
                Object[] array = values.toArray(new Object[values.size()]);
                parameters.add(parameterName, array);
            } else {
                parameters.add(parameterName, params.get(parameterName));
            }
        }
        return parameters.build();
    }

    @Override
    public BindableQuery query(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws SQLException, IOException, BadRequestException {
        // The statement, with filter and pagination, is built before request values are packed and
        // bound.
        Statement stmt = queryStatement(metadata, request);
        ImmutableMap<String, Object> parameters = parameters(metadata, request);
        BindableQuery query = jdbc.query(conn, stmt);
        query.bind(parameters);
        return query;
    }
    
    @Override
    public Statement queryStatement(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws BadRequestException {
        Statement stmt = stmts.query(metadata);
        String jsonFilter = request.getParameter("q");
        // "q" carries a JSON filter only when the statement does not itself bind a parameter named
        // q; otherwise q is left to the statement as a bind value.
        boolean usesQueryParameter = stmt.usesParameter("q");
        if ((jsonFilter != null) && !usesQueryParameter) {
            try {
                // The filter rewrites the SQL text and returns bind values for the clauses it
                // adds, and each value is declared as a parameter.
                FilteredSQLQuery filteredQuery = clauseBuilder.filterQuery(stmt.text(), jsonFilter);
                Statement.Builder filtered = stmt.modify().content(filteredQuery.query());
                for (Map.Entry<String, Object> parameter : filteredQuery.values().entrySet()) {
                    String name  = parameter.getKey();
                    Object value = parameter.getValue();
                    if (value == null) {
                        // A null value gives no class to infer a type from, so the parameter is
                        // declared by name only.
                        filtered.parameter(name); 
                        continue;
                    }
                    filtered.parameter(name, value.getClass()); 
                }
                stmt = filtered.build();
            }catch (FilterSyntaxException e) {
                // A malformed filter is reported as a client error.
                throw new BadRequestException(e);
            }
        }
        // Pagination is applied to the statement after filtering.
        stmt = pagination.paginate(stmt, metadata.pagination());
        return stmt;
    }

    private RequestBodyParsing requestBodyParsing(ResourceGeneratorMetadata metadata) {
        // A call statement is built only to derive the request body parsing rules from it.
        Statement stmt = stmts.call(metadata);
        return RequestBodyParsing.requestBodyParsing(stmt);
    }
}
