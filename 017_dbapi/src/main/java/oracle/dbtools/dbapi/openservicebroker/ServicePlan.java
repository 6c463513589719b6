package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * A class for representing service plans, and which gets serialized easily to
 * JSON using Jackson.
 */
public class ServicePlan
{
  /**
   * The ID of the service plan.
   */
  @JsonProperty("id")
  protected String                 id;

  /**
   * True if the plan is free.
   */
  @JsonProperty("free")
  protected boolean                free;

  /**
   * The description of the plan.
   */
  @JsonProperty("description")
  protected String                 description;

  /**
   * The name of the plan.
   */
  @JsonProperty("name")
  protected String                 name;

  /**
   * The plan metadata.
   */
  @JsonProperty("metadata")
  protected PlanMetadata           metadata;

  /**
   * The schemas.
   */
  @JsonProperty("schemas")
  protected Map<String, Object>    schemas = new HashMap<String, Object>();

}
