package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for representing service offerings, and which gets serialized easily
 * to JSON using Jackson.
 */
public class ServiceOffering
{
  /**
   * The ID of the service.
   */
  @JsonProperty("id")
  protected String                id;

  /**
   * Whether this service is bindable or not.
   */
  @JsonProperty("bindable")
  protected boolean               bindable;

  /**
   * The description of the service.
   */
  @JsonProperty("description")
  protected String                description;

  /**
   * The service offering metadata.
   */
  @JsonProperty("metadata")
  protected ServiceOfferingMetadata metadata;

  /**
   * The name of the service.
   */
  @JsonProperty("name")
  protected String                name;

  /**
   * The service plans.
   */
  @JsonProperty("plans")
  protected final List<ServicePlan> plans = new ArrayList<ServicePlan>();

  /**
   * A list of tags for the service.
   */
  @JsonProperty("tags")
  protected final List<String>    tags = new ArrayList<String>();
}
