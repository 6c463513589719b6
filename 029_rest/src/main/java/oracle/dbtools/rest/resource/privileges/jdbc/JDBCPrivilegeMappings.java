/*
 * Reads privilege definitions, their roles and their URL patterns from the ORDS metadata views of
 * the connected schema, and turns them into AuthorizationMappings. mappings() loads every
 * privilege with all of its patterns. authorizationConstraint(request) runs a narrower query for
 * privileges whose pattern is a prefix of the request path. It wraps each result in a
 * CacheablePrivilegeConstraint, so PrivilegeCache can key the result by that pattern. When no
 * privilege covers a plain literal path, a NullPrivilegeConstraint marker is mapped to that path
 * so that the "unprotected" answer can be cached too. Without a connection, every lookup yields
 * null or empty mappings. Missing metadata views become ORDSMetadataNotFoundException, and other
 * SQL errors go through JDBCServletResponseExceptions.
 */
package oracle.dbtools.rest.resource.privileges.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.privileges.EndUserAuthorizationConstraintImpl;
import oracle.dbtools.auth.privileges.NullPrivilegeConstraint;
import oracle.dbtools.auth.privileges.PrivilegeConstraintImpl;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.auth.CacheablePrivilegeConstraint;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.ORDSMetadataNotFoundException;

/**
 * Mappings that use JDBC to query for privileges, roles and patterns.
 *
 */
@Provides(JDBCPrivilegeMappings.class)
public class JDBCPrivilegeMappings implements HasAuthorizationMappings {

	/**
	 * Instantiates a new JDBC privilege mappings instance.
	 *
	 * @param conn the ORDS connection
	 * @param auth A configured instance of {@link AuthorizationConstraints} that
	 *        will be used to generate the {@link AuthorizationConstraint authorization constraints}.
	 * @param patterns the matcher used to match the pattern returned from the database to the actual request
	 * @param log used to report problems caching privileges
	 */
	@Inject
	JDBCPrivilegeMappings(@Optional @Named("ords") Connection conn, AuthorizationConstraints auth,
	        RoutePatterns patterns, Log log) {
	    // The connection is optional and may be null; each public method checks it before
	    // querying.
	    this.conn = conn;
	    this.auth = auth;
	    this.patterns = patterns;
	    this.log = log;
	}
	
	/**
	 * 
	 * Adds a core JDBC based privilege lookup for mappings.
	 * 
	 */
	@Override
	public AuthorizationConstraint authorizationConstraint(final HttpServletRequest request) {
	    if (conn != null) {
	        final AuthorizationMappings mappings = mappings(conn, request);
	        // The per-request mappings choose among the rows found for this path, and cacheable
	        // unwraps the matched target or gives null when nothing matched.
	        final AuthorizationConstraint constraint = cacheable(mappings.authorizationConstraint(request));
	        return constraint;
	    } else {
	        return null;
	    }
	}
	
	
	/**
	 * Load JDBC schema matched mappings
	 */
	public AuthorizationMappings mappings() {
	    if (conn == null) {
	        // Without a connection, an empty mappings set is returned rather than null.
	        return auth.mappingsBuilder().build();
	    } else {
	        return mappings(conn);
	    }
	}

	private AuthorizationConstraint cacheable(
	        MatchedTarget<AuthorizationConstraint> authorizationConstraint) {
	    if (authorizationConstraint == null) {
	        return null;
	    }
	    return authorizationConstraint.target();
	}	

	private final AuthorizationConstraints auth;
	private final Connection conn;
	private final RoutePatterns patterns;
	private final Log log;

	/* @formatter:off */
	private static final String PRIVILEGE_MAPPINGS_QUERY = "" +
            "select p.name,\n" +
            "p.label,\n" +
            "p.description,\n" +
            "cursor(select r.name from user_ords_privilege_roles pr,\n" +
            "                          user_ords_roles r\n" +
            "                     where pr.privilege_id = p.id\n" +
            "                           and pr.role_id = r.id) roles,\n" +
            "cursor(select pm.pattern from user_ords_privilege_mappings pm\n" +
            "                     where pm.privilege_id = p.id) patterns\n" +
            "from user_ords_privileges p\norder by p.name";
	/* @formatter:on */

	private static final String PRIVILEGES_FOR_PATH = "" +
                "select\np.name,\n" +
		"p.label,\n" +        
		"p.description,\n" +        
		"pm.pattern,\n" +
	        "cursor(select r.name from user_ords_privilege_roles pr,\n" +
                "                          user_ords_roles r\n" +
                "                     where pr.privilege_id = p.id\n" +
                "                           and pr.role_id = r.id) roles\n" +
	        "from user_ords_privileges p,\n" +
		"     user_ords_privilege_mappings pm\n" +
		"where instr(?,trim(trailing '*' from pm.pattern)) = 1 and pm.privilege_id = p.id\n" +
		"order by pm.pattern desc\n";

	/**
	 * Error code that getErrorCode yields when the metadata views are missing, reported as missing
	 * ORDS metadata instead of a generic database error.
	 */
	private static final int TABLE_OR_VIEW_DOES_NOT_EXIST = 942;

	private AuthorizationMappings mappings(Connection conn) {
            
        final AuthorizationMappings.Builder mappings = auth.mappingsBuilder();

        // Each row carries two nested cursor columns read back as ResultSets; both are closed by
        // try-with-resources before the next row is read.
        try (PreparedStatement ps = conn.prepareStatement(PRIVILEGE_MAPPINGS_QUERY)) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    final String name = rs.getString("name");
                    final String label = rs.getString("label");
                    final String description = rs.getString("description");

                    final List<String> roles = new ArrayList<String>();
                    try (ResultSet rolesCursor = (ResultSet) rs.getObject("roles")) {
                        while (rolesCursor.next()) {
                            final String roleName = rolesCursor.getString("name");

                            roles.add(roleName);
                        }
                    }

                    final List<String> patterns = new ArrayList<String>();
                    try (ResultSet patternsCursor = (ResultSet) rs.getObject("patterns")) {
                        while (patternsCursor.next()) {
                            final String pattern = patternsCursor.getString("pattern");

                            patterns.add(pattern);
                        }
                    }

                    final AuthorizationConstraint constraint;
                    // If either label or description is missing, we cannot 
                    // construct an EndUserAuthorizationConstraint
                    if (NullOrEmpty.nullOrEmpty(label) || NullOrEmpty.nullOrEmpty(description)) {
                        constraint = new PrivilegeConstraintImpl(name, roles);
                    } else {
                        constraint = new EndUserAuthorizationConstraintImpl(name, roles,
                                Translatables.notTranslatable(label), Translatables.notTranslatable(description));
                    }
                    // A privilege with no patterns adds nothing. A privilege with several patterns
                    // maps each of them to the same constraint object.
                    for (String pattern : patterns) {
                        mappings.add(pattern, constraint);
                    }
                }

            }
        } catch (SQLException e) {
            // Both query methods translate SQL errors the same way, into unchecked servlet
            // response exceptions.
            switch (SQLExceptions.getErrorCode(e)) {
            case TABLE_OR_VIEW_DOES_NOT_EXIST:
                throw ServletResponseException.undeclared(new ORDSMetadataNotFoundException(e));
            default:
                throw ServletResponseException.undeclared(JDBCServletResponseExceptions.handle(e));
            }
        }
        return mappings.build();
    }

	private AuthorizationMappings mappings(Connection conn, HttpServletRequest request) {
		final UriRequest uri = UriRequest.uriRequest(request);
		final String path = uri.getPathInfo();

		final AuthorizationMappings.Builder mappings = auth.mappingsBuilder();

		try (PreparedStatement ps = conn.prepareStatement(PRIVILEGES_FOR_PATH)) {
			ps.setString(1, path);
			try (ResultSet rs = ps.executeQuery()) {
			    // Records whether any privilege matched, which decides whether the no-privilege
			    // marker is added after the loop.
			    boolean privilegeDefined=false;
			    
				while (rs.next()) {
					final String name = rs.getString("name");
					final String label = rs.getString("label");
					final String description = rs.getString("description");

					// Each database pattern is parsed into a RoutePattern, which becomes both the
					// mapping key and the cache key carried by the constraint.
					final RoutePattern pattern = patterns.routePattern(rs.getString("pattern"));

					final List<String> roles = new ArrayList<String>();
					try (ResultSet rolesCursor = (ResultSet) rs.getObject("roles")) {
						while (rolesCursor.next()) {
							final String roleName = rolesCursor.getString("name");

							roles.add(roleName);
						}
					}

					AuthorizationConstraint constraint = null;
					// If either label or description is missing, we cannot 
					// construct an EndUserAuthorizationConstraint
					if (NullOrEmpty.nullOrEmpty(label) || NullOrEmpty.nullOrEmpty(description)) {
					    // The wrapper carries the pattern so that PrivilegeCache can store the
					    // constraint under it rather than under the exact request path.
					    constraint =new CacheablePrivilegeConstraint(pattern, new PrivilegeConstraintImpl(name, roles));
	                } else {
	                    constraint = new CacheablePrivilegeConstraint(pattern, new EndUserAuthorizationConstraintImpl(name, roles,
	                            Translatables.notTranslatable(label), Translatables.notTranslatable(description)));
	                }

					privilegeDefined=true;
					mappings.add(pattern, constraint);
				}
				
				// cache non security to pattern request
				if (!privilegeDefined){
				    // Any failure while building the marker is only logged at finest level; the
				    // mappings are then built without it, so this request simply goes uncached.
				    try {
                    	// Uses the raw path info, not the path bound into the query. For example,
                    	// "/emp/list" passes the check and gets a marker, while a path containing
                    	// '%' or '*' gets none.
                    	final String rawPath = uri.getRawPathInfo();
                    	// only plain literal paths are cached, so the marker cannot match other paths
                    	if (rawPath != null && rawPath.matches("[A-Za-z0-9/._~-]*")) {
                    		final RoutePattern pattern = patterns.routePattern(rawPath);
                    		// The marker maps to NullPrivilegeConstraint, which PrivilegeCache
                    		// caches and then reports as no constraint.
                    		final AuthorizationConstraint constraint = new CacheablePrivilegeConstraint(pattern,NullPrivilegeConstraint.instance());
                    		mappings.add(pattern, constraint);
                    	}
				    } catch (Exception e) {
                        // no caching for this request, just log the issue
                        log.finest(new CachingPrivilegeException(e));
                    }
				}
			}
		} catch (SQLException e) {
			switch (SQLExceptions.getErrorCode(e)) {
			case TABLE_OR_VIEW_DOES_NOT_EXIST:
				throw ServletResponseException.undeclared(new ORDSMetadataNotFoundException(e));
			default:
				throw ServletResponseException.undeclared(JDBCServletResponseExceptions.handle(e));
			}
		}
		
		// When a marker or privileges were added, these mappings let the request's matching step
		// return a cacheable target; otherwise it returns none.
		return mappings.build();
	}
	
	/**
	 * Private exception used only to give the logged cause a fixed message.
	 */
	@SuppressWarnings("serial")
    private class CachingPrivilegeException extends Exception {
		public CachingPrivilegeException(Exception e) {
			super("Issue caching Privilege", e);
		}
	}
}
