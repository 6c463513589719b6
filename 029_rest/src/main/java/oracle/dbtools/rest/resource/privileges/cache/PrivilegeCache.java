/*
 * Keeps a shared cache that maps route patterns to authorization constraints and answers two kinds
 * of lookup from it. A request lookup scans the cached patterns for the first one that matches the
 * request. On a miss it asks a loader, and it stores the result under the result's own pattern
 * only when the result is a CacheableAuthorizationConstraint. A name lookup scans the cached
 * values by constraint name. On a miss it loads through JDBCPrivilegeConstraints and stores the
 * result under a synthetic pattern built from CACHED_BY_NAME_PREFIX and the name.
 * NullPrivilegeConstraint acts as a cached "no privilege here" marker and is returned to callers
 * as null.
 */
package oracle.dbtools.rest.resource.privileges.cache;

import com.google.common.cache.Cache;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.privileges.NullPrivilegeConstraint;
import oracle.dbtools.http.auth.CacheableAuthorizationConstraint;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.http.routes.RoutePatternsProvider;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCPrivilegeConstraints;

public class PrivilegeCache {
    /**
     * Backing cache shared by both lookups, so by-pattern and by-name entries sit side by side in
     * one key space.
     */
    private final Cache<RoutePattern, AuthorizationConstraint> privileges;
    /**
     * Keeps name-keyed entries apart from real route patterns, e.g. privilege "hr.admin" is stored
     * under the pattern for "CachedPrivilegeAuthorizationConstraint.hr.admin".
     */
    private static final String CACHED_BY_NAME_PREFIX="CachedPrivilegeAuthorizationConstraint."; 

    public PrivilegeCache(Cache<RoutePattern, AuthorizationConstraint> cache) {
        this.privileges = cache;
    }

    public AuthorizationConstraint authorizationConstraint(HasAuthorizationMappings loader,
            ServletRequest request) {
        // The cast assumes the container passes an HTTP request; any other ServletRequest fails
        // here with ClassCastException.
        HttpServletRequest req=(HttpServletRequest) request;
        final Map<RoutePattern, AuthorizationConstraint> cached = this.privileges.asMap();
        AuthorizationConstraint chosen = choose(cached, req);

        if (chosen == null) {
            chosen = loader.authorizationConstraint(req);

            // A null from the loader is not cached, so the next matching request queries the
            // loader again.
            if (chosen != null) {                   
                // Cache the constraint under the pattern of a CacheableAuthorizationConstraint
                if (chosen instanceof CacheableAuthorizationConstraint) {
                    final AuthorizationConstraint cacheable=(AuthorizationConstraint) chosen;
                    final RoutePattern pattern=((CacheableAuthorizationConstraint) cacheable).pattern();
                    try {
                        // Guava's get stores the value only if the pattern has no entry yet; if
                        // another thread stored one first, that entry stays and this call still
                        // returns the freshly loaded constraint.
                        this.privileges.get(pattern, new Callable<AuthorizationConstraint>() {
                            @Override
                            public AuthorizationConstraint call() throws Exception {
                                return (AuthorizationConstraint) cacheable;
                            }
                        });
                    } catch (ExecutionException e) {
                        // Unchecked causes are rethrown as is; checked ones are wrapped as an
                        // internal server error.
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) {
                            throw (RuntimeException) cause;
                        } else {
                            throw ServletResponseException.undeclared(new InternalServerException(e));
                        }
                    }
                }
            }
        }

        // A cached NullPrivilegeConstraint means the path is known to need no privilege, so
        // callers get null as if nothing were protected, yet the next request is answered from the
        // cache.
        return !NullPrivilegeConstraint.instance().equals(chosen) 
                ? chosen : null;
    }
    
    /**
     * Looks up a privilege constraint by name, caching it under a
     * pattern made of {@link #CACHED_BY_NAME_PREFIX} and the name.
     * 
     * @param privilegeConstraints used to load the privilege when it is not cached
     * @param privilegeName the name of the privilege
     * @return the constraint, or null if none is found
     */    
    public AuthorizationConstraint authorizationConstraint(JDBCPrivilegeConstraints privilegeConstraints, String privilegeName) {
        // A null name returns null without scanning or loading.
        if (privilegeName == null) {
            return null;
        }
        
        AuthorizationConstraint chosen = choose(privilegeName);
        if (chosen == null) {
            final AuthorizationConstraint loaded = privilegeConstraints.privilege(privilegeName);
            if (loaded != null){
                chosen = loaded;
                RoutePattern pattern = RoutePatternsProvider.getInstance()
                        .routePattern(CACHED_BY_NAME_PREFIX + privilegeName);
                try {
                    // The entry is added only when absent; the loaded value is returned either
                    // way.
                    this.privileges.get(pattern, new Callable<AuthorizationConstraint>() {
                        @Override
                        public AuthorizationConstraint call() throws Exception {
                            return loaded;
                        }
                    });
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    } else {
                        throw ServletResponseException.undeclared(new InternalServerException(e));
                    }
                }
            }
        }
        return chosen;
    }        
    
    public AuthorizationConstraint choose(Map<RoutePattern, AuthorizationConstraint> cached, HttpServletRequest req) {
        // Copies the live cache view into a TreeMap on every call, so scan order follows
        // RoutePattern's natural ordering rather than insertion order, and which match wins
        // depends on that ordering.
        final Map<RoutePattern, AuthorizationConstraint> ordered = new TreeMap<RoutePattern, AuthorizationConstraint>(
                cached);

        AuthorizationConstraint chosen = null;
        for (Map.Entry<RoutePattern, AuthorizationConstraint> entry : ordered.entrySet()) {
            final RoutePattern pattern = entry.getKey();

            RoutePatternMatch match = pattern.matches(req);
            if (match != null) {
                // Ensure the first match is used.
                chosen = entry.getValue();
                break;
            }
        }
        return chosen;
    } 
    
    private AuthorizationConstraint choose(String name) {
        AuthorizationConstraint chosen = null;
        // Scans every cached value, including constraints cached by route pattern, so a constraint
        // stored for a request path is also found by its name.
        Collection<AuthorizationConstraint> cachedConstraints= (Collection<AuthorizationConstraint>) this.privileges.asMap().values();
        for (AuthorizationConstraint cachedConstraint: cachedConstraints){
            // Only the first value with an equal name is returned; null values are skipped.
            if (cachedConstraint!=null && name.equals(cachedConstraint.name())){
                chosen = cachedConstraint;
                break;
            }
        }
        
        return chosen;
    }    
    
}
