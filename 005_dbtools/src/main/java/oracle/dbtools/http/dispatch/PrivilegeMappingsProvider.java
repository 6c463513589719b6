/*
 * Supplies the privilege checks for annotated servlets in two ways. At construction it walks every
 * route of every annotated servlet and merges the route's common settings with the servlet's. For
 * each route that then names a privilege, it maps the route's pattern to that privilege's
 * constraint. Per request, authorizationConstraint instead reads the dispatch score stored on the
 * request and takes the constraint from that score's own common settings.
 */
package oracle.dbtools.http.dispatch;

import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;

@Priority(Integer.MAX_VALUE)
@Provides
public class PrivilegeMappingsProvider implements HasAuthorizationMappings {

	@Inject
	PrivilegeMappingsProvider(AuthorizationConstraints auth, DispatchableServletsChooser servlets, PrivilegeConstraints privileges) {
		this.privileges = privileges;
		AuthorizationMappings.Builder mappings = auth.mappingsBuilder();
		for (DispatchableServletsChooser.AnnotatedServlet servlet : servlets.annotated()) {
			DispatchMetaData metadata = servlet.metadata();
			Iterator<Map.Entry<RoutePattern, PathTemplateMetaData>> iterator = metadata.routes().entries().iterator();
			while (iterator.hasNext()) {
				Map.Entry<RoutePattern, PathTemplateMetaData> route = iterator.next();
				PathTemplateMetaData pathMetadata = route.getValue();
				CommonMetaData common = pathMetadata.common().merge(metadata.common());
				String requiredPrivilege = common.requiresPrivilege();
				// Routes whose merged settings name no privilege (null or empty) are left out of
				// the mappings.
				if (!NullOrEmpty.nullOrEmpty(requiredPrivilege)) {
					AuthorizationConstraint constraint = privileges.constraint(requiredPrivilege);
					mappings.add(route.getKey(), constraint);
				}
			}
		}
		// The mappings are built once here and every later mappings() call returns this same
		// object.
		this.mappings = mappings.build();
	}

	/**
	 * Returns null when the request has no score with common metadata, when no privilege is named,
	 * or when the lookup rejects the privilege with IllegalArgumentException.
	 */
	@Override
	public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
		DispatchScore _score = (DispatchScore) request.getAttribute("oracle.dbtools.http.servlet.dispatch.score");
		if (_score instanceof HasCommonMetaData) {
			CommonMetaData common = ((HasCommonMetaData) _score).common();
			String requiredPrivilege = common.requiresPrivilege();
			if (!NullOrEmpty.nullOrEmpty(requiredPrivilege)) {
				AuthorizationConstraint constraint;
				try {
					constraint = this.privileges.constraint(requiredPrivilege);
				} catch (IllegalArgumentException e) {
					constraint = null;
				}
				return constraint;
			}
		}
		return null;
	}

	@Override
	public AuthorizationMappings mappings() {
		return this.mappings;
	}

	private final AuthorizationMappings mappings;
	private final PrivilegeConstraints privileges;

}
