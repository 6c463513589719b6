/*
 * Holds the first-party, third-party and refresh tokens made together by one tokens call, so
 * callers can pick each one.
 */
package oracle.dbtools.auth.sessions.node;

import oracle.dbtools.auth.sessions.HasSecurityTokensBase;
import oracle.dbtools.auth.sessions.SecurityToken;

class NodeSecurityTokenSet extends HasSecurityTokensBase {

	NodeSecurityTokenSet(SecurityToken firstPartyToken, SecurityToken thirdPartyToken, SecurityToken refreshToken) {
		super(firstPartyToken, thirdPartyToken, refreshToken);
	}
	
}
