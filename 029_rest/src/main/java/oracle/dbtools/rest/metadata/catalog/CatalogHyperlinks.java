package oracle.dbtools.rest.metadata.catalog;

/**
 * Links of the metadata catalogs.
 */
public class CatalogHyperlinks {

  /**
   * The OpenAPI catalog entry of the module published at the base path, relative to the
   * catalog: "/hr/" gives "hr/".
   */
  public String openApiCatalog(String basePath) {
    String path = basePath == null ? "" : basePath;
    // Strips every leading slash: "//hr/" gives "hr/", and null gives "".
    while (path.startsWith("/")) {
      path = path.substring(1);
    }
    return path;
  }
}
