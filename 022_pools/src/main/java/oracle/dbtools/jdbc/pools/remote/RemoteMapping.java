package oracle.dbtools.jdbc.pools.remote;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import oracle.dbtools.common.hyperlinks.Hyperlink;

/**
 * Value object that represents the raw result of a remote mapping.
 */
class RemoteMapping {
	@JsonProperty
	MappingRule mappingRule;
	/**
	 * Must be present, because RemotePoolLocator reads database.pool, container and schema on
	 * construction.
	 */
	@JsonProperty
	Database database;
	@JsonProperty
	IdentityTenancy security;
	@JsonProperty
	List<Hyperlink> links;
}
