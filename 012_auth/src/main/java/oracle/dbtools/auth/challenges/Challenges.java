package oracle.dbtools.auth.challenges;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * Makes {@link AuthenticationChallenge}s, the values of <code>WWW-Authenticate</code> headers.
 */
public interface Challenges {

	/** Marks the absence of a challenge: no header is sent for it */
	AuthenticationChallenge NO_CHALLENGE = new ChallengesProvider().builder("").build();

	/**
	 * The builder starts with no parameters; build() may be called more than once.
	 */
	AuthenticationChallenge.Builder builder(String scheme);
}
