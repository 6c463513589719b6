package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A class for representing service offering metadata, and which gets serialized
 * easily to JSON using Jackson.
 */
public class ServiceOfferingMetadata
{
  /**
   * The Display name.
   */
  @JsonProperty("displayName")
  protected String displayName;

  /**
   * An image URL.
   */
  @JsonProperty("imageUrl")
  protected String imageUrl;

  /**
   * A long description.
   */
  @JsonProperty("longDescription")
  protected String longDescription;

  /**
   * The provider display name.
   */
  @JsonProperty("providerDisplayName")
  protected String providerDisplayName;

  /**
   * A fully-qualified link to relevant documentation.
   */
  @JsonProperty("documentationUrl")
  protected String documentationUrl;

  /**
   * A fully-qualified link to support information.
   */
  @JsonProperty("supportUrl")
  protected String supportUrl;
}
