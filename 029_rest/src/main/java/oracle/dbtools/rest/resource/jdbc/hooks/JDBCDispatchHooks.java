package oracle.dbtools.rest.resource.jdbc.hooks;

/**
 * 
 * Utility for manipulating hooks.
 *
 */
public interface JDBCDispatchHooks {

	/**
	 * Configure a hook for the specified pre hook
	 * @param preHookProcedure simple name of procedure in which to configure dispatch to in owa
	 * @return instance pertaining to the registration of this pre hook
	 */
	public JDBCDispatchHook dispatchHook(final String preHookProcedure);

}
