package oracle.dbtools.jdbc.pools.remote;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.conf.remote.JSONConfiguration;

/**
 * Represents the pool results received from the remote configuration service.
 */
class Pool {
	@JsonProperty
	String name;

	/**
	 * Optional. When null, RemotePoolLocator derives the tenant from the pool name.
	 */
	@JsonProperty
	String tenant;

	@JsonProperty
	JSONConfiguration settings;

	@JsonProperty
	List<Hyperlink> links;
}
