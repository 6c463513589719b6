/*
 * Bundles the collaborators that dispatchable servlets need, so their constructors take one
 * injected argument instead of nine. The container builds it through the injectable constructor.
 * Each accessor returns exactly the instance received there, and the fields are final, so the
 * bundle never changes after construction. The accessors are final and public, except pagination,
 * which is package-private and so reachable only from this package.
 */
package oracle.dbtools.http.servlet;

import javax.inject.Inject;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.http.auth.RequestAuthorization;
import oracle.dbtools.http.dispatch.hooks.DispatchHooks;
import oracle.dbtools.http.resource.pagination.PaginatedRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.EntityTags;

@Provides
public class DispatchableServletDependencies
{
    /**
     * Every collaborator comes from injection; none is checked for null here, so a missing one
     * surfaces only when its accessor's result is used.
     */
    @Inject
    public DispatchableServletDependencies(Log log, DispatchHooks hooks, ExecutionTimers timers, HttpRequests requests, HttpResponses responses, RequestAuthorization auth, PaginatedRequests pagination, EntityTags entityTags, ContentTypes contentTypes)
    {
        this.log          = log;
        this.hooks        = hooks;
        this.timers       = timers;
        this.requests     = requests;
        this.responses    = responses;
        this.auth         = auth;
        this.pagination   = pagination;
        this.entityTags   = entityTags;
        this.contentTypes = contentTypes;
    }

    public final RequestAuthorization auth()
    {
        return auth;
    }
    
    public final ContentTypes contentTypes()
    {
        return contentTypes;
    }
    
    public final EntityTags entityTags()
    {
        return entityTags;
    }
    
    public final DispatchHooks hooks()
    {
        return hooks;
    }

    public final Log log()
    {
        return log;
    }

    public final HttpRequests requests()
    {
        return requests;
    }

    public final HttpResponses responses()
    {
        return responses;
    }

    public final ExecutionTimers timers()
    {
        return timers;
    }

    final PaginatedRequests pagination()
    {
        return pagination;
    }

    private final RequestAuthorization auth;
    private final ContentTypes         contentTypes;
    private final EntityTags           entityTags;
    private final DispatchHooks        hooks;
    private final Log                  log;
    private final PaginatedRequests    pagination;
    private final HttpRequests         requests;
    private final HttpResponses        responses;
    private final ExecutionTimers      timers;
}
