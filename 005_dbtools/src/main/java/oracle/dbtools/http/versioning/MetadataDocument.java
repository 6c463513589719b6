package oracle.dbtools.http.versioning;

/**
 * A metadata document of an API version, published below the version's metadata catalog under
 * its name.
 */
public final class MetadataDocument {

  private final String name;

  public MetadataDocument(String name) {
    this.name = name;
  }

  public String name() {
    return name;
  }

  @Override
  public String toString() {
    // Only the name is returned, so the document can be written wherever its name is expected.
    return name;
  }
}
