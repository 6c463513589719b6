package oracle.dbtools.http.dispatch;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.http.annotations.PageSize;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;

/**
 * What a servlet dispatches, read from its {@link Dispatches} annotation: the path templates, the
 * methods of each, and the settings (privilege, accepted types, page size...) of the servlet and
 * of each template.
 */
public class DispatchMetaData {

	/**
	 * Servlet types are always scored as built-in resources.
	 */
	private DispatchMetaData(Object handle, CommonMetaData common, RoutePatternSet<PathTemplateMetaData> routes) {
		this(handle, DispatchableResourceType.BUILT_IN_RESOURCE, common, routes);
	}

	private DispatchMetaData(Object handle, DispatchableResourceType type, CommonMetaData common, RoutePatternSet<PathTemplateMetaData> routes) {
		this.handle = handle;
		this.type = type;
		this.common = common;
		this.routes = routes;
	}

	/**
	 * The metadata of resources that are not servlet types (such as resource modules defined in
	 * the database), scored as the given type of resource.
	 */
	public static DispatchMetaData of(Object handle, DispatchableResourceType type, CommonMetaData common, RoutePatternSet<PathTemplateMetaData> routes) {
		return new DispatchMetaData(handle, type, common, routes);
	}

	/**
	 * The metadata of a servlet type, or null if it has no {@link Dispatches} annotation.
	 */
	public static DispatchMetaData of(Class<?> type) {
		Dispatches dispatches = type.getAnnotation(Dispatches.class);
		if (dispatches == null) {
			return null;
		}
		RoutePatterns patterns = RoutePatterns.getInstance();
		RoutePatternSet.Builder<PathTemplateMetaData> routes = patterns.patternSet(PathTemplateMetaData.class);
		// Each template becomes one route keyed by its pattern, added in annotation order.
		for (PathTemplate template : dispatches.value()) {
			PathTemplateMetaData.Builder b = PathTemplateMetaData.builder(patterns.routePattern(template.value()));
			b.name(template.name());
			b.overlaps(template.overlaps());
			// A template without methods gets an empty list, which canDispatch treats as matching
			// every method.
			for (String method : template.methods()) {
				b.add(MethodMetaData.builder(method).build());
			}
			for (HTTPAuthenticationScheme scheme : template.authSchemes()) {
				b.authScheme(scheme);
			}
			// An empty privilege means none is set. The template then takes the servlet's
			// privilege when the scores are merged.
			if (!template.requiresPrivilege().isEmpty()) {
				b.requiresPrivilege(template.requiresPrivilege());
			}
			b.accepts(template.accepts());
			b.pagination(template.pagination());
			b.transport(template.transport());
			PathTemplateMetaData built = b.build();
			routes.add(built.pattern(), built);
		}
		return new DispatchMetaData(type, common(type), routes.build());
	}

	/**
	 * The settings given by the servlet type's own annotations.
	 */
	private static CommonMetaData common(Class<?> type) {
		Accepts accepts = type.getAnnotation(Accepts.class);
		PageSize pageSize = type.getAnnotation(PageSize.class);
		RequiresPrivilege privilege = type.getAnnotation(RequiresPrivilege.class);
		// A class-level @RequiresPrivilege wins. Only without it is a privilege derived from the
		// do* methods.
		return common(accepts, pageSize, privilege == null ? methodsPrivilege(type) : privilege);
	}

	/**
	 * The privilege that every method a servlet serves (its doGet, doPost…) requires, or null when
	 * one of them requires none or another one: privileges are mapped to paths, not methods.
	 */
	private static RequiresPrivilege methodsPrivilege(Class<?> type) {
		Map<String, RequiresPrivilege> methods = new HashMap<>();
		// The walk stops before HttpServlet so that its unannotated default doGet, doPost… do not
		// count and force a null result.
		for (Class<?> c = type; c != null && c != HttpServlet.class; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				// Subclasses are visited first, so an override hides the superclass method of the
				// same name. Any method named like do + capital letter counts, not only HTTP
				// handlers.
				if (method.getName().matches("do[A-Z]\\w*") && !methods.containsKey(method.getName())) {
					methods.put(method.getName(), method.getAnnotation(RequiresPrivilege.class));
				}
			}
		}
		// Example: doGet and doPost both requiring "p" give "p". If doPost requires none, the
		// result is null. With no do* methods at all, the result is also null.
		RequiresPrivilege privilege = null;
		for (RequiresPrivilege required : methods.values()) {
			// && binds tighter than ||. The method returns null on a method without a privilege,
			// or on a privilege different from one already seen.
			if (required == null || privilege != null && !privilege.value().equals(required.value())) {
				return null;
			}
			privilege = required;
		}
		return privilege;
	}

	/**
	 * Only accepts, page size and privilege come from annotations. Every other setting is taken
	 * from INHERIT_DEFAULTS, and the result is then merged with COMMON_DEFAULTS.
	 */
	private static CommonMetaData common(Accepts accepts, PageSize pageSize, RequiresPrivilege privilege) {
		CommonMetaData inherit = CommonMetaData.INHERIT_DEFAULTS;
		return new CommonMetaData(accepts == null ? inherit.accepts() : Arrays.asList(accepts.value()), inherit.allowedOrigins(),
				inherit.cors(), inherit.documentation(), inherit.frameOptions(), pageSize == null ? inherit.pageSize() : Integer.valueOf(pageSize.value()),
				inherit.pagination(), privilege == null ? inherit.requiresPrivilege() : privilege.value(), inherit.transport(), inherit.hook(),
				inherit.introducedSince(), inherit.deprecatedSince(), inherit.apiDescription()).merge(CommonMetaData.COMMON_DEFAULTS);
	}

	/**
	 * Score a request: a {@link MetaDataScore} when a template and its method match, an
	 * {@link AllowedMethodsScore} when only the template matches.
	 */
	public DispatchScore canDispatch(ServletRequest request) {
		// Non-HTTP requests never match.
		if (!(request instanceof HttpServletRequest)) {
			return DispatchScore.CANNOT_DISPATCH;
		}
		HttpServletRequest req = (HttpServletRequest) request;
		MatchedTarget<PathTemplateMetaData> matched = routes.choose(req);
		if (matched == null) {
			return DispatchScore.CANNOT_DISPATCH;
		}
		PathTemplateMetaData template = matched.target();
		// An overlapping template is scored as BUILT_IN_OVERLAPPING_RESOURCE whatever this
		// metadata's type, so it ranks as that type against other resources.
		DispatchableResourceType type = template.hasOverlaps() ? DispatchableResourceType.BUILT_IN_OVERLAPPING_RESOURCE : type();
		// With no methods declared, any method matches, and the null method leaves only template
		// and servlet settings in the score.
		if (template.methods().length == 0) {
			return new MetaDataScore(type, 0, this, template, null);
		}
		// Method names compare case-insensitively, so "get" matches "GET".
		MethodMetaData method = method(template, req.getMethod());
		if (method != null) {
			return new MetaDataScore(type, 0, this, template, method);
		}
		// The path matched but the method did not. The template's GET score, when it declares GET,
		// is passed along; otherwise null is.
		MethodMetaData get = method(template, HttpMethod.GET.method());
		return new AllowedMethodsScore(0, this, template, get == null ? null : new MetaDataScore(type, 0, this, template, get));
	}

	private static MethodMetaData method(PathTemplateMetaData template, String name) {
		for (MethodMetaData method : template.methods()) {
			if (method.name().equalsIgnoreCase(name)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * True when a {@code disabledBy} setting is true, or the {@code enabledBy} settings are not
	 * true (all of them, or with condition OR any of them).
	 */
	public boolean isDisabled(HttpServletRequest request, List<String> disabledBy, List<String> enabledBy, String enabledByCondition) {
		// With no settings listed, Configuration is never looked up.
		if (disabledBy.isEmpty() && enabledBy.isEmpty()) {
			return false;
		}
		Configuration conf = ServletRequests.getInstance().services(request).acquire(Configuration.class);
		for (String setting : disabledBy) {
			// Per Boolean.parseBoolean, an unset setting or any value other than "true" in any
			// case reads as false.
			if (Boolean.parseBoolean(conf.get(setting))) {
				return true;
			}
		}
		if (enabledBy.isEmpty()) {
			return false;
		}
		// Any condition other than exactly OR's text, null included, means every enabledBy setting
		// must be true. Example: a=true, b=false is disabled under AND and enabled under OR.
		boolean any = EnabledBy.Condition.OR.toString().equals(enabledByCondition);
		for (String setting : enabledBy) {
			boolean enabled = Boolean.parseBoolean(conf.get(setting));
			if (any && enabled) {
				return false;
			}
			if (!any && !enabled) {
				return true;
			}
		}
		// Reaching here means no setting was true under OR, so the resource is disabled. Under AND
		// every setting was true, so it is enabled.
		return any;
	}

	public CommonMetaData common() {
		return common;
	}

	/**
	 * @return The servlet type
	 */
	public Object handle() {
		return handle;
	}

	public RoutePatternSet<PathTemplateMetaData> routes() {
		return routes;
	}

	public DispatchableResourceType type() {
		return type;
	}

	@Override
	public String toString() {
		return "DispatchMetaData [handle=" + handle + ", routes=" + routes + "]";
	}

	private final CommonMetaData common;
	private final Object handle;
	private final DispatchableResourceType type;
	private final RoutePatternSet<PathTemplateMetaData> routes;
}
