package oracle.dbtools.http.versioning;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.servlet.VersionedPlugin;
import oracle.dbtools.plugin.api.servlet.VersionedPlugins;

/**
 * The enabled APIs, by name. An API that is not enabled has no description here.
 */
@Provides({ APIDescriptions.class, VersionedPlugins.class })
public class APIDescriptions implements VersionedPlugins {

  private static final String METADATA_CATALOG = "metadata-catalog/";

  // Insertion order is the order versionedPlugin tries the APIs, so the first injected API whose
  // version matches the request wins.
  private final Map<String, APIDescription> apis = new LinkedHashMap<>();

  @Inject
  public APIDescriptions(Iterable<APIDescription> apis) {
    for (APIDescription api : apis) {
      // A second API with the same name replaces the first one's description but keeps the first
      // one's place in the order.
      this.apis.put(api.name(), api);
    }
  }

  /**
   * @return the description of the named API, or null if that API is not enabled
   */
  public APIDescription api(String name) {
    return apis.get(name);
  }

  public Iterable<String> names() {
    // This is a live view of the map's keys, in injection order.
    return apis.keySet();
  }

  /**
   * The version of the enabled API that the request addresses. A request below no API's version
   * is served unversioned from the context root, its metadata catalog the context path's
   * {@code metadata-catalog/}.
   */
  @Override
  public VersionedPlugin versionedPlugin(HttpServletRequest request) {
    final UriRequest uri = UriRequest.uriRequest(request);
    for (APIDescription api : apis.values()) {
      final APIVersion version = api.version(uri);
      if (version != null) {
        // The base path and metadata catalog come from the matched API and are resolved against
        // this request.
        return versionedPlugin(version.versionNumber(), api.basePathURI(uri), api.metadataCatalogURI(uri));
      }
    }
    // No API matched, so the version number is null.
    final URI context = uri.getContextPathURI();
    return versionedPlugin(null, context, URIs.resolve(context, METADATA_CATALOG));
  }

  private static VersionedPlugin versionedPlugin(String versionNumber, URI basePathURI, URI metadataCatalogURI) {
    return new VersionedPlugin() {
      @Override
      public String versionNumber() {
        return versionNumber;
      }

      @Override
      public URI basePathURI() {
        return basePathURI;
      }

      @Override
      public URI metadataCatalogURI() {
        return metadataCatalogURI;
      }
    };
  }
}
