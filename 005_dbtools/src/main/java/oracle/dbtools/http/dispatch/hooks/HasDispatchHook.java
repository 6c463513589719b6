/*
 * Supplies an optional extra hook for DispatchHooks; a null result adds nothing.
 */
package oracle.dbtools.http.dispatch.hooks;

public interface HasDispatchHook {
	DispatchHook dispatchHook();
}
