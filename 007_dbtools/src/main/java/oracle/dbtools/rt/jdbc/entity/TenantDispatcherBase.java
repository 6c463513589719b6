package oracle.dbtools.rt.jdbc.entity;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.ReTargetingDispatcher;
import oracle.dbtools.rt.web.RedirectException;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;

/**
 * Dispatch RESTful requests whose first path segment identifies a tenant.
 */
abstract class TenantDispatcherBase extends ReTargetingDispatcher<TenantDispatcherBase.TenantTarget> {

    /**
     * Inner (to the dispatcher) class that encapsulates information from
     * the incoming request that is used to determine if the request can be
     * dispatched and *how*
     */
    protected class TenantTarget extends Target {

        /**
         * Base URI of the tenant, ending in "/"; prefixed to the target it must give back the
         * original request path.
         */
        final String base;
        final TenantPrincipal tenant;

        TenantTarget(String base, TenantPrincipal pool, String target) {
            super(target);
            this.base = base;
            this.tenant = pool;
        }
    }

    public TenantDispatcherBase() {
    }

    /**
     * Resolves the tenant for the first path segment; a null return means this dispatcher does not
     * handle the request.
     */
    protected abstract TenantPrincipal tenant(RequestEntity request, String base);

    /*
     * ========================================================
     * Implementation of Re-Targeting Dispatch Factory methods.
     * ========================================================
     */

    /**
     * Determine if we can process this request with Tenants.
     *
     */
    @Override
    protected TenantTarget target(RequestEntity request) {

        // Stays null when the path has no first segment or no tenant matches, and then target()
        // returns null.
        TenantPrincipal tenant = null;

        Requests.log(request, "Determining if request can be dispatched as a Tenanted RESTful Service");

        String path = request.path();
        String basePath = basePath(path);
        boolean hasSlash = hasSlash(path);
        if (NullOrEmpty.nullOrEmpty(basePath)) {
            Requests.log(request, "Request path does not have a path segment, cannot dispatch");
        } else {
            Requests.log(request, "Request path has one path segment, continuing processing");
            tenant = tenant(request, basePath);
        }

        TenantTarget tenantTarget = null;
        if (tenant != null) {
            /*
             * CRITICAL: The base and the original path relationship like:
             * The target path + base MUST = the original request path.
             * they are used in the specification of relative (redirection)
             * paths in later dispatching duties
             */
            String base = request.base() + basePath + "/";
            // A bare segment such as "apps" gets a permanent redirect to "apps/" so relative links
            // resolve against the tenant base.
            if (!hasSlash) {
                Requests.log(request, "Request path is missing trailing slash, redirecting");
                throw RedirectException.permanentRedirect(base);
            }
            // +1 for the slash: base ends with "/", the target path does not start with one.
            String target = path.substring(basePath.length() + 1);
            Requests.log(request, "Dispatching as tenanted request, with base: " + base + ", target: " + target
                    + ", tenant: " + tenant);
            tenantTarget = new TenantTarget(base, tenant, target);
        }
        return tenantTarget;
    }

    /**
     * True when the path has a non-empty first segment followed by "/": "apps/" and "apps/x"
     * qualify, "apps" and "/apps" do not.
     */
    private boolean hasSlash(String path) {
        boolean hasSlash = false;
        // String.split drops trailing empty strings, so "apps/" splits to one element and needs
        // the endsWith check below.
        String[] pathElements = path.split("/");
        // the first segment must be non-empty and followed by a slash
        if ((pathElements.length > 1 && !NullOrEmpty.nullOrEmpty(pathElements[0]))
                || (pathElements.length == 1 && !NullOrEmpty.nullOrEmpty(pathElements[0]) && path.endsWith("/"))) {
            hasSlash = true;
        }
        return hasSlash;
    }

    /**
     * Returns null for an empty path or one starting with "/", because split then yields an empty
     * first element.
     */
    private String basePath(String path) {
        String basePath = null;
        String[] pathElements = path.split("/");
        if (pathElements.length >= 1 && !NullOrEmpty.nullOrEmpty(pathElements[0])) {
            // the first path segment, e.g. 'apps' for 'apps/mobile/me.js'
            basePath = pathElements[0];
        }
        return basePath;
    }

    /**
     * Return the current request principal with the Tenant Principal
     * from {@link #target(RequestEntity)}
     */
    @Override
    protected CompoundPrincipal modifyRequestPrincipal(TenantTarget target, RequestEntity request) {
        // Swaps in the resolved tenant as the request's TenantPrincipal and leaves the other
        // principals in the compound principal unchanged.
        return request.principal().replace(TenantPrincipal.class, target.tenant);
    }

    /**
     * Build a new set of request headers with the original target path
     * and the conformed base.
     */
    @Override
    protected EntityHeaders modifyRequestHeaders(TenantTarget target, RequestEntity request) {
        // Carries the tenant-relative path and the tenant base onward so later dispatchers can
        // build relative and redirect paths.
        return Entities.headers("X-APEX-PATH", target.target(), "X-APEX-BASE", target.base);
    }

}
