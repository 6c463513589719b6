/*
 * JSON body of a provisioning call: plan and service ids, organization and space GUIDs, and a
 * free-form parameters map that each handler converts to its own request type; Jackson skips
 * context.
 */
package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class ProvisioningRequest {

    @JsonIgnore
    protected Object context;

    @JsonProperty("plan_id")
    protected String plan_id;
    
    @JsonProperty("service_id")
    protected String service_id;
    
    @JsonProperty("organization_guid")
    protected String organizationGUID;

    @JsonProperty("space_guid")
    protected String spaceGUID;

    @JsonProperty("parameters")
    protected Map<String, Object> parameters;

}
