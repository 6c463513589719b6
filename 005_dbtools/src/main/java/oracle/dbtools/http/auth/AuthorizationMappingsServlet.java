/*
 * Collects, once at construction, the authorization mappings of every provided
 * HasAuthorizationMappings into one AuthorizationMappings, then answers each GET with a JSON
 * object whose items array holds one entry per constraint. Each entry is an AuthorizationMapping
 * bean, written by JSONObjects, exposing the constraint's name, its roles and its patterns as
 * strings.
 */
package oracle.dbtools.http.auth;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.privileges.PrivilegeConstraint;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.objects.ImmutableBean;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Servlet that maps privilege constraints to 
 * patterns in JSON.
 */
@Provides
public class AuthorizationMappingsServlet extends HttpServlet {
	
	@Inject
	AuthorizationMappingsServlet(JSONStreams json, JSONObjects jsonObjects, AuthorizationConstraints auth, InstanceLocator services) {
		this.json = json;
		this.jsonObjects = jsonObjects;
		AuthorizationMappings.Builder mappings = auth.mappingsBuilder();
		Iterable<HasAuthorizationMappings> allMappings = services.select(PROVIDES_HAS_AUTHORIZATION_MAPPINGS);
		for(HasAuthorizationMappings hasMappings : allMappings) {
			// Merging goes through the builder's add, so a constraint name repeated with different
			// details across providers throws DuplicateAuthorizationConstraintException and
			// construction fails.
			mappings.add(hasMappings.mappings());
		}
		// The mappings are built here only, so every GET reports this same snapshot.
		this.mappings = mappings.build();
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType(ContentTypes.JSON.mediaType());
		// try-with-resources closes the JSON writer after the explicit flush, even if writing an
		// item throws.
		try(JSONWriter jsonWriter = json.jsonWriter(response.getWriter());) {
			jsonWriter.startObject();
			jsonWriter.propertyName("items");
			jsonWriter.startArray();
			MultiMap<AuthorizationConstraint, RoutePattern> constraints = mappings.constraints();
			// One item per distinct constraint; values(constraint) gathers all patterns mapped to
			// it, e.g. a constraint on two patterns yields one item listing both.
			for(AuthorizationConstraint constraint : constraints.keySet()){
				jsonObjects.write(jsonWriter, item(UriRequest.uriRequest(request), constraint, constraints.values(constraint)));
			}
			jsonWriter.endArray();
			jsonWriter.endObject();
			jsonWriter.flush();
		}
	}
	
	/**
	 * Read-only view pairing a privilege constraint with its patterns, built per constraint for
	 * serialization.
	 */
	private static class AuthorizationMapping implements ImmutableBean {
		
		AuthorizationMapping(PrivilegeConstraint privilege, Iterable<RoutePattern> patterns) {
			this.privilege = privilege;
			this.patterns = patterns;
		}
		
		public String name() {
			return privilege.name();
		}
		
		public Iterable<String> roles() {
			return this.privilege.roles();
		}

		/**
		 * Patterns are transformed lazily through toString, so the listed strings are whatever
		 * each RoutePattern prints.
		 */
		public Iterable<String> patterns() {
			return Iterables.transform(patterns, new Transform<RoutePattern, String>() {
				@Override
				public String apply(RoutePattern x) {
					return x.toString();
				}
			});
		}
		
		private final PrivilegeConstraint privilege;
		private final Iterable<RoutePattern> patterns;
	}
	
	private AuthorizationMapping item(UriRequest uri, AuthorizationConstraint constraint, Iterable<RoutePattern> values) {
		// The cast requires every mapped constraint to be a PrivilegeConstraint; any other kind
		// throws ClassCastException here and the GET fails.
		return new AuthorizationMapping((PrivilegeConstraint)constraint, values);
	}

	private static final long serialVersionUID = -5474187245706989767L;
	private final AuthorizationMappings mappings;
	private final JSONStreams json;
	private final JSONObjects jsonObjects;
	/**
	 * Qualifier used to select all components provided as HasAuthorizationMappings.
	 */
	private static final TypeQualifier<HasAuthorizationMappings> PROVIDES_HAS_AUTHORIZATION_MAPPINGS = TypeQualifier.provides(HasAuthorizationMappings.class);
}
