/*
 * Jackson-bound holder for an API catalog that exposes, unchanged, the list of catalog documents
 * read from the JSON "documents" property.
 */
package oracle.dbtools.rest.versioning;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class APICatalog {

  private final List<APICatalogDocument> documents;

  @JsonCreator
  private APICatalog(@JsonProperty("documents")
                     final List<APICatalogDocument> documents) {
    this.documents = documents;
  }

  public List<APICatalogDocument> documents() { return this.documents; }
}
