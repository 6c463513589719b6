/*
 * Reports a disabled service as a not-found error with a single reason keyed "url", whose message
 * is DisabledService from HttpMessages.
 */
package oracle.dbtools.http.errors;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.HttpMessages;

public class DisabledException extends NotFoundException
{
	private static final long serialVersionUID = 6946872074966873664L;

	public DisabledException()
	{
		super(Reason.reason("url", new TranslatableMessage(HttpMessages.class, "DisabledService", "")));
	}
}
