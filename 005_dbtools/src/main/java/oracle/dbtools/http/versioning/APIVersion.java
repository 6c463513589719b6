package oracle.dbtools.http.versioning;

/**
 * One version of an API, named by its version number (the path segment after the API's base path,
 * e.g. {@code v1}).
 */
public final class APIVersion {

  private final String versionNumber;

  public APIVersion(String versionNumber) {
    this.versionNumber = versionNumber;
  }

  public String versionNumber() {
    return versionNumber;
  }

  @Override
  public boolean equals(Object obj) {
    // Equality and the hash depend on the version number alone. It must not be null, because both
    // dereference it.
    return obj instanceof APIVersion && versionNumber.equals(((APIVersion) obj).versionNumber);
  }

  @Override
  public int hashCode() {
    return versionNumber.hashCode();
  }

  @Override
  public String toString() {
    return versionNumber;
  }
}
