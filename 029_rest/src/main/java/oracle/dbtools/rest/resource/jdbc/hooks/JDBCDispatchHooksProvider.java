/*
 * Makes a new JDBCDispatchHookImpl for each pre hook function name it is given, and is registered
 * for injection through Provides.
 */
package oracle.dbtools.rest.resource.jdbc.hooks;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class JDBCDispatchHooksProvider implements JDBCDispatchHooks {

    @Inject
    JDBCDispatchHooksProvider() {
    }

    @Override
    public JDBCDispatchHook dispatchHook(String preHookProcedure) {
        return new JDBCDispatchHookImpl(preHookProcedure);
    }
}
