package oracle.dbtools.jdbc.pools.remote;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents the <tt>security</tt> field in a remote mapping result.
 */
class IdentityTenancy {
	/**
	 * Bound by Jackson from the same-named properties of the security object.
	 */
	@JsonProperty
	String identityDomain;
	@JsonProperty
	String identityService;
}
