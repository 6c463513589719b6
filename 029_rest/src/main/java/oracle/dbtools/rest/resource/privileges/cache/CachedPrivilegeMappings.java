package oracle.dbtools.rest.resource.privileges.cache;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.cache.SchemaCaches;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCPrivilegeConstraints;
import oracle.dbtools.rest.resource.privileges.jdbc.JDBCPrivilegeMappings;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * A {@link CachedPrivilegeMappings} provides
 * {@link AuthorizationMappings} that can make use of
 * caching based on a schema cache when
 * a schema is specified.
 *
 */
@Provides
public class CachedPrivilegeMappings implements HasAuthorizationMappings {

    /**
     * Null exactly when no schema was given; the lookup methods test this field to decide whether
     * to return null.
     */
    private final PrivilegeCache cache;
    private AuthorizationMappings empty;
    private final JDBCPrivilegeMappings target;
    
    /**
     * Creates a new cached privilege mappings instance.
     *  
     * @param schema schema to cache privilege details for
     * @param schemas the caches of each schema
     * @param target the JDBC based mappings to load from
     * @param constraints used to build empty mappings when no schema is specified
     */    
    @Inject
    CachedPrivilegeMappings(@Optional URLMappingTargetIdentifier schema, SchemaCaches schemas, @Optional JDBCPrivilegeMappings target, AuthorizationConstraints constraints) {
        // Without a schema there is nothing to cache or load, so lookups return null and
        // mappings() returns a fixed empty set built once here.
        if (schema == null) {
            cache = null;
            this.target = null;
            this.empty = constraints.mappingsBuilder().build();
        } else {
            // Each schema has its own privilege cache, so constraints never leak between schemas.
            cache = schemas.schemaCache(schema).privileges();
            this.target = target;
            this.empty = null;
        }
    }
    
    /**
     * Named lookup; returns null when no schema was given, otherwise defers to the schema cache,
     * which loads through the given constraints on a miss.
     */
    public AuthorizationConstraint authorizationConstraint(JDBCPrivilegeConstraints privileges, String privilegeName) {
        if (cache == null) {
            return null;
        }
        
        return cache.authorizationConstraint(privileges,privilegeName);
    }
    
    /**
     * Cache misses are loaded through the JDBC mappings and stored under the pattern the loaded
     * constraint carries.
     */
    @Override
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
        if (cache == null) {
            return null;
        }
             
        return cache.authorizationConstraint(target, request);
    }

    /**
     * Target is null both without a schema and when no JDBC mappings were injected; either way the
     * empty mappings are returned, which are null in the second case.
     */
    public AuthorizationMappings mappings() {
        if (this.target == null) {
            return empty; 
        }
        return target.mappings();
    }    
}
