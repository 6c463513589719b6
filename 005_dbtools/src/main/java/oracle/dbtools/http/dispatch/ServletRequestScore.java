/*
 * A dispatch score that always counts as a match but carries no cross-origin policy and no allowed
 * origins (both null).
 */
package oracle.dbtools.http.dispatch;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.cors.CrossOriginSharingConstraints;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

public class ServletRequestScore implements DispatchScore, CrossOriginSharingConstraints {

	public ServletRequestScore() {
	}

	@Override
	public CrossOriginSharingPolicy policy() {
		return null;
	}

	@Override
	public Iterable<String> allowedOrigins() {
		return null;
	}

	@Override
	public boolean isMatch() {
		return true;
	}

	/**
	 * Ranks as Integer.MAX_VALUE against null or a non-matching score, and as a tie (0) against
	 * any other score.
	 */
	@Override
	public int compareTo(DispatchScore o) {
		if ((o == null) || (!o.isMatch())) {
			return 2147483647;
		}
		if (this == o) {
			return 0;
		}
		return 0;
	}
}
