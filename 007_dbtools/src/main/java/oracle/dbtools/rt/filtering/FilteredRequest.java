/*
 * Wraps a resource request so that its SQL is rewritten by the JSON filter in the
 * X-APEX-QUERY_FILTER header. The constructor builds the filtered query once. content returns the
 * rewritten SQL, inboundValues adds the filter's bind values to the wrapped request's values, and
 * explicitParameters declares each filter parameter as a header parameter next to the wrapped
 * request's own parameters.
 */
package oracle.dbtools.rt.filtering;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.query.filtering.impl.ClauseBuilderProvider;
import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.resource.generator.ResourceRequestFilterBase;
import oracle.dbtools.rt.resource.templates.v2.ResourceParameter;
import oracle.dbtools.rt.web.WebException;

public class FilteredRequest extends ResourceRequestFilterBase {

    private final String jsonFilter;
    private final FilteredSQLQuery filteredQuery;

    public FilteredRequest(ResourceRequest target) {
        super(target);
        // Precondition: the header must be present, because value() is called on it directly.
        jsonFilter = target.request().headers().header("X-APEX-QUERY_FILTER").value();
        String query = target.content();
        try {
            filteredQuery = ClauseBuilderProvider.INSTANCE.filterQuery(query, jsonFilter);
        }
        catch (FilterSyntaxException e) {
            // A filter the builder cannot parse is reported to the client as a Bad Request.
            throw WebException.badRequest();
        }
    }

    @Override
    public Iterable<ResourceParameter> explicitParameters() {
        Iterable<String> parameters = filteredQuery.parameters();
        // A LinkedHashSet keeps the parameters in the order the filtered query lists them.
        Set<ResourceParameter> params = new LinkedHashSet<ResourceParameter>();
        for (String param: parameters) {
            // The type defaults to String when the filter binds no value for the parameter;
            // otherwise it is the value's runtime class, so an Integer 5 gives Integer.class.
            Class<?> type = String.class;
            Object value = filteredQuery.values().get(param);
            if ( value != null )
                type = value.getClass();
            params.add(new ResourceParameter(ResourceParameter.Kind.HEADER, param, param, type, ParameterAccess.IN));
        }
        return Iterables.merge(target.explicitParameters(), params);
    }

    @Override
    public Map<String, Object> inboundValues() {
        return Maps.merge(target.inboundValues(), filteredQuery.values());
    }

    @Override
    public String content() {
        return filteredQuery.query();
    }

}
