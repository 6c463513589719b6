/*
 * Signals that scanned content was reported infected; because the constructor is private,
 * instances come only from the fileInfected factory.
 */
package oracle.dbtools.listener.icap;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.listener.ListenerMessages;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class InfectedFileException extends ICAPException {
	

	private static final long serialVersionUID = 1806252915579870843L;

	private InfectedFileException(Translatable message) {
		super(message);
	}
	
	/**
	 * Uses the InfectedFileException.0 key with "File is infected" supplied beside it, and no
	 * arguments.
	 */
	public static InfectedFileException fileInfected() {
		return new InfectedFileException(
				new TranslatableMessage(ListenerMessages.class, ListenerMessages.InfectedFileException_0,
						"File is infected",
						new Object[] {}));
	}	
}
