/*
 * A per-principal cache of resource modules and privileges, held in two Guava caches configured
 * from MetadataCacheConfigurations. Privileges are loaded on demand by CachedPrivilegeLoader,
 * keyed by privilege id. The module cache has no loader and is filled by choose. When no cached
 * module matches a path, choose asks JDBCResourceTemplateMatchLoader for candidates, groups them
 * by module id into builders, inserts each built module and matches again. Both caches log
 * removals through EvictionListener. The invalidate methods drop entries so later lookups reload
 * them.
 */
package oracle.dbtools.rt.resource.templates.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.authorization.AuthorizationPolicy;
import oracle.dbtools.rt.authorization.RoleMappers;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.resource.templates.jdbc.JDBCResourceTemplateMatchLoader;
import oracle.dbtools.rt.resource.templates.v2.ProtectedResourceTemplateMatch;
import oracle.dbtools.rt.web.WebException;

class MetadataCacheImpl implements MetadataCache {

    MetadataCacheImpl(JDBCCallProvider jdbc,
            MetadataCacheConfigurations confs,
            CompoundPrincipal principal, Timestamp created) {
        this.jdbc = jdbc;
        this.principal = principal;
        this.created = created;
        this.loader = new JDBCResourceTemplateMatchLoader(
                jdbc);
        // Acquired once and shared by every privilege the loader creates.
        RoleMappers roleMappers = ServiceLocator
                .acquire(RoleMappers.class);
        CacheBuilder<Object, Object> builder = confs
                .privileges().cacheBuilder();
        this.privileges = builder
                .removalListener(new EvictionListener<CachedPrivilege>(
                        CachedPrivilege.class, LOG))
                .build(new CachedPrivilegeLoader(jdbc,
                        principal, roleMappers));
        builder = confs.resourceModules().cacheBuilder();
        // The return value can be ignored because Guava's removalListener sets the listener on
        // this same builder, so build below still uses it.
        builder.removalListener(new EvictionListener<CachedResourceModule>(
                CachedResourceModule.class, LOG));
        this.modules = builder.build();
    }

    @Override
    public AuthorizationPolicy.Access authorize(
            CompoundPrincipal principal,
            TenantIdentifier scopeId) {
        // On a miss this loads the privilege from the database through CachedPrivilegeLoader.
        // Loader exceptions come back as unchecked exceptions.
        CachedPrivilege privilege = privileges
                .getUnchecked(scopeId);
        if (privilege == null) {
            return AuthorizationPolicy.Access.PRINCIPAL_UNKNOWN;
        }
        // Roles are checked for the principal passed in, while the loader resolved the privilege
        // for the principal this cache was built with.
        return privilege.authorize(principal);
    }

    @Override
    public Timestamp created() {
        return created;
    }

    @Override
    public void invalidateModule(TenantIdentifier moduleId) {
        this.modules.invalidate(moduleId);
        // cleanUp runs Guava's pending maintenance now, so the eviction listener logs the removal
        // at once.
        this.modules.cleanUp();
        LOG.finest("Invalidated module: " + moduleId);
    }

    @Override
    public void invalidateModules(
            Iterable<String> modules) {
        // The modules are keyed by id, not by these names, so every cached module is invalidated
        // and reloaded on its next miss.
        this.modules.invalidateAll();
        this.modules.cleanUp();
        LOG.finest("Invalidated module: "
                + Iterables.join(modules, ", "));
    }

    @Override
    public void invalidatePrivilege(
            TenantIdentifier privilegeId) {
        this.privileges.invalidate(privilegeId);
        this.privileges.cleanUp();
        LOG.finest(
                "Invalidated privilege: " + privilegeId);
    }

    @Override
    public CachedResourceTemplateMatch resourceTemplate(
            CompoundPrincipal principal, String path) {
        // Resolves by path alone, against the templates of this cache's own principal.
        return choose(path);
    }

    @Override
    public TenantIdentifier scopeForPath(String path) {
        final CachedResourceTemplateMatch match = choose(
                path);
        if (null == match) {
            return null;
        }
        return match.privilegeId();
    }

    private CachedResourceTemplateMatch choose(String path) {
        // asMap().values() is a live view, so modules inserted further down are visible when the
        // same collection is matched again.
        Collection<CachedResourceModule> modules = this.modules
                .asMap().values();
        Set<CachedResourceTemplateMatch> matches = matches(
                modules, path);
        if (matches.isEmpty()) {
            LOG.finest(
                    "no cached metadata found for: "
                            + Text.escapeHtml(path));
            // A LinkedHashMap keeps module order from the candidate stream. For example,
            // candidates A1, B1, A2 give the builders A{A1, A2} then B{B1}.
            Map<TenantIdentifier, CachedResourceModule.Builder> cached = new LinkedHashMap<>();
            Iterator<ProtectedResourceTemplateMatch> results = null;
            try {
                results = loader.candidates(this.principal, path);
                while (results.hasNext()) {
                    ProtectedResourceTemplateMatch candidate = results
                            .next();
                    TenantIdentifier moduleId = candidate
                            .module().id();
                    CachedResourceModule.Builder module = cached.get(moduleId);
                    if (module == null) {
                        module = new CachedResourceModule.Builder(this.jdbc,
                                this.principal);
                        cached.put(moduleId, module);
                    }
                    module.add(candidate);
                }
            } finally {
                // The candidate iterator is released even when grouping throws.
                Closeables.close(results);
            }
            for (final Map.Entry<TenantIdentifier, CachedResourceModule.Builder> entry : cached
                    .entrySet()) {
                try {
                    // get with a Callable builds and inserts the module only if the id is absent.
                    // If another thread cached that module first, the existing entry is kept and
                    // this builder goes unused.
                    this.modules.get(entry.getKey(),
                            new Callable<CachedResourceModule>() {
                                @Override
                                public CachedResourceModule call()
                                        throws Exception {
                                    final CachedResourceModule module = entry
                                            .getValue()
                                            .build();
                                    LOG.finest(
                                            "Caching metadata for: "
                                                    + module);
                                    return module;
                                }
                            });
                } catch (ExecutionException e) {
                    final Throwable cause = e
                            .getCause();
                    // Runtime causes are rethrown unchanged, and checked causes become an
                    // internal-error WebException.
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw WebException
                            .internalError(cause);
                }
            }
            // Matching is repeated only when candidates were loaded; with none, matches stays the
            // empty set from the first pass.
            if (cached.size() > 0) {
                matches = matches(modules, path);
            }
        } else {
            LOG.finest(
                    "cached metadata hit for: " + Text.escapeHtml(path));
        }
        // Returns the first entry of the chosen set; scopeForPath treats null as no match.
        return Iterables.first(matches);
    }

    private Set<CachedResourceTemplateMatch> matches(
            Collection<CachedResourceModule> modules,
            String path) {
        // Returns the non-empty set of the first module that matches, in cache map order, so when
        // two modules fit a path the one met first wins. With no cached modules the initial empty
        // set is returned. When none match, the result is the last module's empty set.
        Set<CachedResourceTemplateMatch> matches = new TreeSet<CachedResourceTemplateMatch>();
        for (CachedResourceModule module : modules) {
            matches = module.matches(path);
            if (!matches.isEmpty()) {
                break;
            }
        }
        return matches;
    }

    private final Timestamp created;
    private final JDBCCallProvider jdbc;
    private final JDBCResourceTemplateMatchLoader loader;
    private final Cache<TenantIdentifier, CachedResourceModule> modules;
    private final CompoundPrincipal principal;
    private final LoadingCache<TenantIdentifier, CachedPrivilege> privileges;
    private static final Log LOG = Log.get(MetadataCacheImpl.class);

}
