/*
 * Describes a parser that reads a servlet request into a multi-valued map of named parameters and
 * reports the Java type bound to a name. modify returns a builder so a configured parser can be
 * adjusted and rebuilt. The builder covers body handling, filter statement, pagination, headers,
 * URI aliases, explicit types, route pattern and JSON parameter handlers.
 */
package oracle.dbtools.rest.requests;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

public interface RequestParametersParser {
    public Class<?> parameterType(String parameterName);

    public MultiMap<String, ?> parameters(HttpServletRequest request) throws IOException;

    public Builder modify();

    public interface Builder {
        public RequestParametersParser build();

        public Builder requestBodyParsing(RequestBodyParsing value);

        public Builder filterStatement(String filterStatement);

        public Builder pagination(PaginationMetadata pagination);

        public Builder header(CharSequence name, String value);

        public Builder uriAliasing(CharSequence name, String parameterName);

        public Builder parameterType(String parameterName, Class<?> type);

        public Builder pattern(RoutePattern pattern);

        public Builder add(JSONParameterUnmarshalEventHandler.Builder builder);
    }
}
