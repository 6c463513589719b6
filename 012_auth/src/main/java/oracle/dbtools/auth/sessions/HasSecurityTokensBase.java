/*
 * Immutable holder for a first-party, a third-party and a refresh token; the accessors return them
 * as given and toString prints all three.
 */
package oracle.dbtools.auth.sessions;

public class HasSecurityTokensBase implements HasSecurityTokens {

	/**
	 * Arguments run first-party, third-party, refresh, unlike the field order below. Swapping the
	 * last two still compiles but mixes up the tokens.
	 */
	protected HasSecurityTokensBase(SecurityToken _firstPartyToken, SecurityToken _thirdPartyToken,
			SecurityToken _refreshToken) {
		this.firstPartyToken = _firstPartyToken;
		this.refreshToken = _refreshToken;
		this.thirdPartyToken = _thirdPartyToken;
	}

	@Override
	public SecurityToken firstPartyToken() {
		return firstPartyToken;
	}

	@Override
	public SecurityToken refreshToken() {
		return refreshToken;
	}

	@Override
	public SecurityToken thirdPartyToken() {
		return thirdPartyToken;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HasSecurityTokensBase [firstPartyToken=");
		builder.append(firstPartyToken);
		builder.append(", thirdPartyToken=");
		builder.append(thirdPartyToken);
		builder.append(", refreshToken=");
		builder.append(refreshToken);
		builder.append("]");
		return builder.toString();
	}

	private final SecurityToken firstPartyToken;
	private final SecurityToken refreshToken;
	private final SecurityToken thirdPartyToken;
}
