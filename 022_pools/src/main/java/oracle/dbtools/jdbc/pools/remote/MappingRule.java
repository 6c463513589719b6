package oracle.dbtools.jdbc.pools.remote;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents the <tt>mappingRule</tt> field in a remote mapping result.
 */
class MappingRule {
	/**
	 * Bound by Jackson from same-named JSON properties, and left null when absent.
	 */
	@JsonProperty
	String type;
	@JsonProperty
	String value;
}
