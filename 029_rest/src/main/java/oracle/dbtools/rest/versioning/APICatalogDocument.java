/*
 * Immutable description of one catalog document, built by Jackson from JSON and read through plain
 * accessors. It carries the document's path, media type, alias and name, plus the versions in
 * which the document was introduced, deprecated and removed. Version numbers stay as strings and
 * are never parsed or compared here.
 */
package oracle.dbtools.rest.versioning;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class APICatalogDocument {

  private final String alias;
  private final String deprecatedSinceVersionNumber;
  private final String introducedSinceVersionNumber;
  private final String mediaType;
  private final String name;
  private final String path;
  private final String removedSinceVersionNumber;

  /**
   * Three JSON keys differ from the fields they fill: "introducedSince", "deprecatedSince" and
   * "removedSince" land in the fields ending in VersionNumber. A property missing from the JSON
   * leaves its field null.
   */
  @JsonCreator
  private APICatalogDocument(@JsonProperty("path")
                             final String path,
                             @JsonProperty("mediaType")
                             final String mediaType,
                             @JsonProperty("alias")
                             final String alias,
                             @JsonProperty("introducedSince")
                             final String introducedSinceVersionNumber,
                             @JsonProperty("deprecatedSince")
                             final String deprecatedSinceVersionNumber,
                             @JsonProperty("removedSince")
                             final String removedSinceVersionNumber,
                             @JsonProperty("name")
                             final String name) {
    this.path = path;
    this.mediaType = mediaType;
    this.alias = alias;
    this.introducedSinceVersionNumber = introducedSinceVersionNumber;
    this.deprecatedSinceVersionNumber = deprecatedSinceVersionNumber;
    this.removedSinceVersionNumber = removedSinceVersionNumber;
    this.name = name;
  }

  public String alias() {
    return this.alias;
  }

  public String deprecatedSinceVersionNumber() {
    return this.deprecatedSinceVersionNumber;
  }

  public String introducedSinceVersionNumber() {
    return this.introducedSinceVersionNumber;
  }

  public String mediaType() {
    return this.mediaType;
  }

  public String name() {
    return this.name;
  }

  public String path() {
    return this.path;
  }
  
  public String removedSinceVersionNumber() {
    return this.removedSinceVersionNumber;
  }
}
