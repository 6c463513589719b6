package oracle.dbtools.http.versioning;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.UriRequest;

/**
 * A versioned API published below a base path of the context root. Its URIs are laid out as
 * {@code <context>/<basePath>/<version>/...}, the version being a version number or one of the
 * aliases {@code latest} and {@code stable} (both the newest version); each version's metadata
 * catalog is {@code <context>/<basePath>/<version>/metadata-catalog/}, holding its metadata
 * documents by name.
 */
public final class APIDescription {

  private static final String LATEST = "latest";
  private static final String STABLE = "stable";
  private static final String METADATA_CATALOG = "metadata-catalog/";

  private final String name;
  private final String basePath;
  private final List<APIVersion> versions;
  private final Map<APIVersion, List<MetadataDocument>> documents;
  private final Map<RoutePattern, ?> routes;
  private final Iterable<String> privilegePaths;

  /**
   * @param versions the versions, oldest first
   */
  public APIDescription(String name, String basePath, List<APIVersion> versions,
      Map<APIVersion, List<MetadataDocument>> documents, Map<RoutePattern, ?> routes,
      Iterable<String> privilegePaths) {
    this.name = name;
    this.basePath = basePath;
    this.versions = versions;
    this.documents = documents;
    this.routes = routes;
    this.privilegePaths = privilegePaths;
  }

  public String name() {
    return name;
  }

  /**
   * @return the base path, relative to the context root, without leading or trailing slash
   */
  public String basePath() {
    return basePath;
  }

  public Iterable<APIVersion> versions() {
    return versions;
  }

  public Map<RoutePattern, ?> routes() {
    return routes;
  }

  public Iterable<String> privilegePaths() {
    return privilegePaths;
  }

  public Iterable<MetadataDocument> metadataDocuments(APIVersion version) {
    List<MetadataDocument> docs = version == null ? null : documents.get(version);
    return docs == null ? Collections.<MetadataDocument>emptyList() : docs;
  }

  /**
   * @return the version the request addresses, or null if it addresses none of this API's versions
   */
  public APIVersion version(UriRequest uri) {
    String segment = versionSegment(uri);
    if (segment == null) {
      return null;
    }
    if (LATEST.equals(segment) || STABLE.equals(segment)) {
      // Both aliases take the last list entry, which relies on versions being oldest first. An
      // empty list gives null.
      return versions.isEmpty() ? null : versions.get(versions.size() - 1);
    }
    // Any other segment must equal one of the listed versions.
    APIVersion version = new APIVersion(segment);
    return versions.contains(version) ? version : null;
  }

  /**
   * @return the request with a {@code latest} version segment replaced by the newest version
   *         number, the request itself if it names no {@code latest}, or null if it is not below
   *         this API's base path
   */
  public UriRequest replaceLatest(UriRequest uri) {
    String path = uri.getRawPathInfo();
    String base = "/" + basePath;
    if (path == null || !(path.equals(base) || path.startsWith(base + "/"))) {
      return null;
    }
    // A path with no version segment, or with the alias stable, comes back unchanged.
    if (!LATEST.equals(versionSegment(uri)) || versions.isEmpty()) {
      return uri;
    }
    // Skips "/<basePath>/latest". With basePath api, /api/latest/items leaves /items and becomes
    // /api/<newest>/items.
    String rest = path.substring(base.length() + 1 + LATEST.length());
    String newest = versions.get(versions.size() - 1).versionNumber();
    return uri.modify().pathInfo(base + "/" + newest + rest).build();
  }

  public URI basePathURI(UriRequest uri) {
    // basePath has no leading slash, so it resolves below the context root.
    return URIs.resolve(uri.getContextPathURI(), basePath);
  }

  /**
   * @return the URI of the version the request addresses, or null if it addresses none
   */
  public URI versionURI(UriRequest uri) {
    if (version(uri) == null) {
      return null;
    }
    // Uses the segment as written, so an alias such as latest stays in the URI.
    return URIs.resolve(uri.getContextPathURI(), basePath + "/" + versionSegment(uri));
  }

  /**
   * @return the metadata catalog of the version the request addresses, or null if it addresses none
   */
  public URI metadataCatalogURI(UriRequest uri) {
    URI version = versionURI(uri);
    // The version URI has no trailing slash, so its segment is repeated to keep the catalog below
    // it when resolved as a relative reference.
    return version == null ? null : URIs.resolve(version, versionSegment(uri) + "/" + METADATA_CATALOG);
  }

  /**
   * @return the URI of the document in the catalog of the version the request addresses, or null
   */
  public URI metadataDocumentURI(UriRequest uri, MetadataDocument document) {
    URI catalog = metadataCatalogURI(uri);
    // The catalog ends with a slash, so the document name is appended below it.
    return catalog == null ? null : URIs.resolve(catalog, document.name());
  }

  /**
   * The path segment after the base path, or null if the request is not below it.
   */
  private String versionSegment(UriRequest uri) {
    String path = uri.getPathInfo();
    String base = "/" + basePath + "/";
    // A path of exactly "/<basePath>/" has no version segment.
    if (path == null || !path.startsWith(base) || path.length() == base.length()) {
      return null;
    }
    int end = path.indexOf('/', base.length());
    // The segment runs up to the next slash, or to the end of the path if there is none.
    return end < 0 ? path.substring(base.length()) : path.substring(base.length(), end);
  }
}
