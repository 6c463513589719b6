/*
 * Security token whose string value is the crypto message's text, along with the kind, creation
 * time and duration.
 */
package oracle.dbtools.auth.sessions.crypto;

import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.SecurityTokenBase;

class CryptoToken extends SecurityTokenBase {

	CryptoToken(SecurityToken.Kind kind, CryptoMessage msg, long created, long duration) {
		super(kind, msg.toString(), created, duration);
	}
	
}
