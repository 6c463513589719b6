/*
 * Signals that the ICAP service could not be reached or used; the private constructor leaves the
 * static factory as the only way to create one.
 */
package oracle.dbtools.listener.icap;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.listener.ListenerMessages;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class UnavailableException extends ICAPException {


	private static final long serialVersionUID = 2562650886655698330L;

	private UnavailableException(Translatable message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * The message takes no arguments, so any details of the failure travel only in the cause,
	 * which can be any Throwable.
	 */
	public static UnavailableException icapServerUnavailable(Throwable cause) {
		return new UnavailableException(
				new TranslatableMessage(ListenerMessages.class, ListenerMessages.UnavailableException_0,
						"The ICAP service is unavailable, check the icap.server and icap.port settings",
						new Object[] {}), cause);
	}

	
}
