/*
 * Security token whose string value is a plain identifier, along with its kind, creation time and
 * duration.
 */
package oracle.dbtools.auth.sessions.node;

import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.SecurityTokenBase;

class NodeSecurityToken extends SecurityTokenBase {

	NodeSecurityToken(SecurityToken.Kind kind, String id, long created, long duration) {
		super(kind, id, created, duration);
	}
	
}
