package oracle.dbtools.http.versioning;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The enabled APIs, by name. An API that is not enabled has no description here.
 */
@Provides
public class APIDescriptions {

  private final Map<String, APIDescription> apis = new LinkedHashMap<>();

  @Inject
  public APIDescriptions(Iterable<APIDescription> apis) {
    for (APIDescription api : apis) {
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
    return apis.keySet();
  }
}
