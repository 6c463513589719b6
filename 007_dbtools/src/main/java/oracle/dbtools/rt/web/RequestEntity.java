/*
 * Request view that adds content type, HTTP method, authenticated principal, role checks and
 * security-constraint verification to an entity and its request paths.
 */
package oracle.dbtools.rt.web;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.entity.Entity;

public interface RequestEntity extends Entity, RequestPaths {
	ContentType contentType();
	String method();
	CompoundPrincipal principal();
	boolean isUserInRole(String role);
	void verifySecurityConstraint(SecurityConfig securityConfig);
}
