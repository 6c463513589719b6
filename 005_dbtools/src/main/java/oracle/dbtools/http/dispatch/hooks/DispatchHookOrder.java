/*
 * Priority values for the built-in hooks, all just below Integer.MAX_VALUE and one apart, which
 * fixes their relative order.
 */
package oracle.dbtools.http.dispatch.hooks;

public interface DispatchHookOrder {
	int PATH_VALIDATION = 2147483646;
	int OPTIONS_METHOD = 2147483645;
	int CONTENT_TYPE_VALIDATION = 2147483644;
	int FRAME_OPTIONS = 2147483643;
	int CORS_VALIDATION = 2147483642;
	int TRANSPORT_VALIDATION = 2147483641;
	int REMOTE_AUTHORIZATION_CONSTRAINTS = 2147483640;
	int AUTHORIZATION_CONSTRAINTS = 2147483639;
	int AUTHORIZATION = 2147483638;
	int PAGINATION = 2147483637;
}
