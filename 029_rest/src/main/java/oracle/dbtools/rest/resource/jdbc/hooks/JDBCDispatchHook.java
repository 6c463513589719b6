package oracle.dbtools.rest.resource.jdbc.hooks;

import oracle.dbtools.http.dispatch.hooks.DispatchHook;

/**
 * Hook specified to be invoked for a class of requests
 *
 */
public interface JDBCDispatchHook extends DispatchHook {
    /**
     * Get the name of the pre authentication or authorization hook procedure
     * @return procedure to pre hook
     */
    String preHook();
}
