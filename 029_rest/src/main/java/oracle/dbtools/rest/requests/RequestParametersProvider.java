package oracle.dbtools.rest.requests;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

/**
 * Gathers the values that a resource's statement binds from its request: the values of the URI
 * template, the query string and form, the headers asked for, the user, the body (or the fields
 * of a JSON body) and the pagination binds.
 */
@Provides
public class RequestParametersProvider implements RequestParameters {

    private final JSONStreams json;
    private final JDBCPagination pagination;

    @Inject
    RequestParametersProvider(JSONStreams json, JDBCPagination pagination) {
        this.json = json;
        this.pagination = pagination;
    }

    @Override
    public RequestParametersParser.Builder requestParser() {
        return new Parser(new Settings()).modify();
    }

    /** What a parser was built with. */
    private static final class Settings {
        RequestBodyParsing bodyParsing = RequestBodyParsing.AUTOMATIC;
        PaginationMetadata paginationMetadata;
        RoutePattern pattern;
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> aliases = new LinkedHashMap<>();
        final Map<String, Class<?>> types = new HashMap<>();
        final List<JSONParameterUnmarshalEventHandler.Builder> handlers = new ArrayList<>();

        Settings copy() {
            Settings copy = new Settings();
            copy.bodyParsing = bodyParsing;
            copy.paginationMetadata = paginationMetadata;
            copy.pattern = pattern;
            copy.headers.putAll(headers);
            copy.aliases.putAll(aliases);
            copy.types.putAll(types);
            copy.handlers.addAll(handlers);
            return copy;
        }
    }

    private final class Parser implements RequestParametersParser {

        private final Settings settings;

        Parser(Settings settings) {
            this.settings = settings;
        }

        @Override
        public Class<?> parameterType(String parameterName) {
            return settings.types.get(parameterName);
        }

        /**
         * The URI template's values come first, then the query string and form, the headers
         * asked for, the current user, the body and the pagination binds; a value under an alias
         * is also given under the parameter name it aliases.
         */
        @Override
        public MultiMap<String, ?> parameters(HttpServletRequest request) throws IOException {
            ImmutableMultiMap.Builder<String, Object> parameters = Immutables.multiMaps().builder();
            if (settings.pattern != null) {
                RoutePatternMatch match = settings.pattern.matches(request);
                if (match != null) {
                    parameters.add(match.parameters());
                }
            }
            for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
                String name = names.nextElement();
                for (String value : request.getParameterValues(name)) {
                    parameters.add(name, value);
                }
            }
            for (Map.Entry<String, String> header : settings.headers.entrySet()) {
                String value = request.getHeader(header.getKey());
                if (value != null) {
                    parameters.add(header.getValue(), value);
                }
            }
            for (Map.Entry<String, String> alias : settings.aliases.entrySet()) {
                Object value = parameters.get(alias.getKey());
                if (value != null && !alias.getKey().equals(alias.getValue())) {
                    parameters.add(alias.getValue(), value);
                }
            }
            Principal user = request.getUserPrincipal();
            if (user != null) {
                parameters.add(ImplicitParameter.CURRENT_USER.parameterName(), user.getName());
            }
            if (settings.bodyParsing == RequestBodyParsing.AUTOMATIC) {
                String contentType = request.getContentType();
                if (request.getContentLength() != 0 && contentType != null
                        && ContentType.contentType(contentType).matches(ContentTypes.JSON, ContentTypes.ANY_JSON_SUFFIX)) {
                    ImmutableList.Builder<JSONParameterUnmarshalEventHandler.Builder> handlers = Immutables.lists().builder();
                    settings.handlers.forEach(handlers::add);
                    try {
                        parameters.add(new JSONPayload(json, Immutables.maps(), handlers.build()).read(request.getInputStream()));
                    } catch (BadRequestException e) {
                        throw ServletResponseException.undeclared(e);
                    }
                }
            } else {
                parameters.add(settings.bodyParsing.bind(request));
            }
            if (settings.paginationMetadata != null) {
                parameters.add(pagination.paginationParameters(settings.paginationMetadata, request));
            }
            return parameters.build();
        }

        @Override
        public Builder modify() {
            Settings copy = settings.copy();
            return new Builder() {

                @Override
                public RequestParametersParser build() {
                    return new Parser(copy);
                }

                @Override
                public Builder requestBodyParsing(RequestBodyParsing value) {
                    copy.bodyParsing = value;
                    return this;
                }

                @Override
                public Builder filterStatement(String filterStatement) {
                            return this;
                }

                @Override
                public Builder pagination(PaginationMetadata pagination) {
                    copy.paginationMetadata = pagination;
                    return this;
                }

                @Override
                public Builder header(CharSequence name, String value) {
                    copy.headers.put(name.toString(), value);
                    return this;
                }

                @Override
                public Builder uriAliasing(CharSequence name, String parameterName) {
                    copy.aliases.put(name.toString(), parameterName);
                    return this;
                }

                @Override
                public Builder parameterType(String parameterName, Class<?> type) {
                    copy.types.put(parameterName, type);
                    return this;
                }

                @Override
                public Builder pattern(RoutePattern pattern) {
                    copy.pattern = pattern;
                    return this;
                }

                @Override
                public Builder add(JSONParameterUnmarshalEventHandler.Builder builder) {
                    copy.handlers.add(builder);
                    return this;
                }
            };
        }
    }
}
