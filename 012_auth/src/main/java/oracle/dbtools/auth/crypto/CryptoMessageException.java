/*
 * Signals a failed cryptography or serialization step with a translatable message. One constructor
 * wraps a cause under a fixed generic message; the other takes the caller's message.
 */
package oracle.dbtools.auth.crypto;

import oracle.dbtools.common.CommonMessages;
import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class CryptoMessageException extends TranslatableExceptionBase {

	private static final long serialVersionUID = 5880500879632148240L;


	/**
	 * Used by CryptoMessageBuilder and by decode to wrap low-level failures.
	 */
	CryptoMessageException( Throwable cause ) {
		super( 
				new TranslatableMessage( CommonMessages.class, "CryptoMessage.2", "Encountered unexpected condition when performing cryptography operation", new Object[0]) 
				, cause);
	}


	CryptoMessageException( Translatable message ) {
		super( message );
	}

}
