package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The parameters of a provisioning request that creates a database user: its name, password and
 * grants, and for plans that REST-enable the user, how its URLs are mapped.
 */
public class CreateUserRequest {
	/**
	 * Jackson binds the fields through these annotations; there are no setters.
	 */
	@JsonProperty(OSBConstants.USER)
	protected String user;

	@JsonProperty(OSBConstants.PASSWORD)
	protected String password;

	@JsonProperty(OSBConstants.GRANTS)
	protected List<String> grants;

	@JsonProperty(OSBConstants.URL_MAPPING_TYPE)
	protected String urlMappingType;

	@JsonProperty(OSBConstants.URL_MAPPING_PATTERN)
	protected String urlMappingPattern;

	/**
	 * A primitive, so an absent value reads as false.
	 */
	@JsonProperty(OSBConstants.AUTO_REST_AUTH)
	protected boolean autoRESTAuth;
}
