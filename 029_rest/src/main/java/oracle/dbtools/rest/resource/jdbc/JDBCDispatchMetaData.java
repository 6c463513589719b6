package oracle.dbtools.rest.resource.jdbc;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.AllowedMethodsScore;
import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.dispatch.MethodMetaData;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * The dispatch metadata of one resource module defined in the database: its templates and the
 * handlers of each. A request matching a template and a handler's method is scored as that
 * handler; one matching only the template is scored with the template's allowed methods.
 */
public class JDBCDispatchMetaData implements Dispatchable<ServletRequest> {

    private final Number moduleId;
    private final DispatchMetaData module;
    /**
     * Keyed by the pattern's string form, a space and the method in upper case, so "get" and "GET"
     * find the same handler.
     */
    private final Map<String, Handler> handlers;

    private JDBCDispatchMetaData(Number moduleId, DispatchMetaData module, Map<String, Handler> handlers) {
        this.moduleId = moduleId;
        this.module = module;
        this.handlers = handlers;
    }

    public static Builder builder(Number moduleId) {
        return new Builder(moduleId);
    }

    @Override
    public DispatchScore canDispatch(final ServletRequest request) {
        // The whole module is scored first over all its templates, and the handler is looked up
        // only after a template matches.
        DispatchScore score = module.canDispatch(request);
        if (score instanceof AllowedMethodsScore) {
            // The template matches but none of its handlers takes the method: a GET handler still
            // answers HEAD and OPTIONS.
            return ((AllowedMethodsScore) score)
                    .adaptGetHandler(get -> handlerScore((MetaDataScore) get, HttpMethod.GET.method(), request));
        }
        if (score instanceof MetaDataScore) {
            // The template and the method both match, so the handler is looked up by the request's
            // own method.
            return handlerScore((MetaDataScore) score, ((HttpServletRequest) request).getMethod(), request);
        }
        // Any other score, such as cannot dispatch, is passed through unchanged.
        return score;
    }

    public Number moduleId() {
        return moduleId;
    }

    private DispatchScore handlerScore(MetaDataScore template, String method, ServletRequest request) {
        Handler handler = handlers.get(key(template.pattern(), method));
        // The template matched but no handler was added for this pattern and method.
        if (handler == null) {
            return DispatchScore.CANNOT_DISPATCH;
        }
        // Scored again by the handler's own metadata, so the score's handle is the chosen handler.
        DispatchScore score = handler.dispatch.canDispatch(request);
        if (score instanceof AllowedMethodsScore) {
            score = ((AllowedMethodsScore) score).getHandler().orElse(DispatchScore.CANNOT_DISPATCH);
        }
        if (!(score instanceof MetaDataScore)) {
            return DispatchScore.CANNOT_DISPATCH;
        }
        return new JDBCResourceHandlerScore(handler.metadata, this, (MetaDataScore) score);
    }

    private static String key(RoutePattern pattern, String method) {
        // Locale.ROOT keeps the key independent of the default locale; under a Turkish locale, "i"
        // would otherwise upper-case to a dotted capital.
        return pattern + " " + method.toUpperCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return "JDBCDispatchMetaData [moduleId=" + moduleId + ", handlers=" + handlers.keySet() + "]";
    }

    private static final class Handler {
        private final DispatchMetaData dispatch;
        private final ResourceGeneratorMetadata metadata;

        Handler(DispatchMetaData dispatch, ResourceGeneratorMetadata metadata) {
            this.dispatch = dispatch;
            this.metadata = metadata;
        }
    }

    /**
     * Collects the handlers of a module, template by template.
     */
    public static final class Builder {
        private final Number moduleId;
        private final RoutePatterns patterns = RoutePatterns.getInstance();
        /**
         * One template per pattern, gathering every method of its handlers, which is used for
         * module-level scoring.
         */
        private final Map<RoutePattern, PathTemplateMetaData.Builder> templates = new HashMap<>();
        private final Map<RoutePattern, String> names = new HashMap<>();
        private final Map<String, Handler> handlers = new HashMap<>();

        private Builder(Number moduleId) {
            this.moduleId = moduleId;
        }

        /**
         * Add a handler of a template.
         * @param name the template's name (its URI template)
         * @param chosen the handler, whose pattern is the template's
         * @param metadata the generator metadata of the handler
         * @param hook the dispatch hook of the handler's requests, or null
         */
        public Builder handler(String name, JDBCChosenResource chosen, ResourceGeneratorMetadata metadata, DispatchHook hook) {
            RoutePattern pattern = chosen.pattern();
            MethodMetaData method = MethodMetaData.builder(chosen.method().toUpperCase(Locale.ROOT)).build();
            // Handlers of the same template share this builder. Each call sets the name again, and
            // the last one wins.
            PathTemplateMetaData.Builder template = templates.computeIfAbsent(pattern, PathTemplateMetaData::builder);
            template.name(name);
            template.add(method);
            names.put(pattern, name);
            // A template holding only this handler's method, so that scoring it can only yield
            // this handler.
            PathTemplateMetaData.Builder single = PathTemplateMetaData.builder(pattern);
            single.name(name);
            single.add(method);
            // the handler's pagination, which its requests' limit, offset and page follow
            single.pagination(chosen.pagination().type());
            // the REST pre-hook, which the dispatch runs before the handler
            single.hook(hook);
            // The chosen resource itself is the handle of this dispatch metadata.
            DispatchMetaData dispatch = DispatchMetaData.of(chosen, DispatchableResourceType.USER_DEFINED_RESOURCE,
                    CommonMetaData.COMMON_DEFAULTS, routes(pattern, single.build()));
            // A later handler with the same pattern and method replaces the earlier one in the
            // map.
            handlers.put(key(pattern, chosen.method()), new Handler(dispatch, metadata));
            return this;
        }

        public JDBCDispatchMetaData build() {
            RoutePatternSet.Builder<PathTemplateMetaData> routes = patterns.patternSet(PathTemplateMetaData.class);
            for (Map.Entry<RoutePattern, PathTemplateMetaData.Builder> template : templates.entrySet()) {
                routes.add(template.getKey(), template.getValue().build());
            }
            DispatchMetaData module = DispatchMetaData.of(moduleId, DispatchableResourceType.USER_DEFINED_RESOURCE,
                    CommonMetaData.COMMON_DEFAULTS, routes.build());
            // Copied, so adding handlers to the builder later never changes an instance already
            // built.
            return new JDBCDispatchMetaData(moduleId, module, new HashMap<>(handlers));
        }

        private RoutePatternSet<PathTemplateMetaData> routes(RoutePattern pattern, PathTemplateMetaData template) {
            return patterns.patternSet(PathTemplateMetaData.class).add(pattern, template).build();
        }
    }
}
