/*
 * Internal-server error used when a hook fails with something other than a
 * ServletResponseException. It carries the original cause and a translatable reason that names the
 * hook by its toString.
 */
package oracle.dbtools.http.dispatch.hooks;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;

public class DispatchHookException extends InternalServerException {
	private static final long serialVersionUID = -5770022440804484947L;

	DispatchHookException(DispatchHook hook, Throwable cause) {
		super(cause, reason(hook));
	}

    private static Reason reason(DispatchHook hook) {
		return Reason.reason("hook", new TranslatableMessage(HttpMessages.class, "DispatcherHookException", "", new Object[]{hook.toString()}));
	}
}
