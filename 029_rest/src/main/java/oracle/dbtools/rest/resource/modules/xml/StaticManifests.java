package oracle.dbtools.rest.resource.modules.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The resource modules and privileges that the class path holds, as listed by every
 * {@value #MANIFEST} resource: one entry a line, {@code <kind> <path>}, the kind being
 * {@code module}, {@code privilege}, {@code admin-module} or {@code cdb-admin-module} (the two
 * last naming the servlet types of admin modules); other lines and {@code #} comments are ignored.
 */
@ApplicationScoped
@Provides
public class StaticManifests {

  static final String MANIFEST = "META-INF/oracle.dbtools.rest.resource.modules";

  private final List<String> modules = new ArrayList<>();
  private final List<String> privileges = new ArrayList<>();
  private final List<String> adminModules = new ArrayList<>();
  private final List<String> cdbOnlyAdminModules = new ArrayList<>();

  @Inject
  StaticManifests(Log log) {
    try {
      // Every manifest with this name across the class path is read, in class loader order.
      // Entries accumulate and duplicates are kept.
      Enumeration<URL> manifests = StaticManifests.class.getClassLoader().getResources(MANIFEST);
      while (manifests.hasMoreElements()) {
        URL manifest = manifests.nextElement();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(manifest.openStream(), StandardCharsets.UTF_8))) {
          for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Splits on the first whitespace run into at most two parts. "module a/b.xml" gives
            // kind "module" and path "a/b.xml"; a later space stays in the path. Blank and
            // one-word lines are skipped.
            String[] entry = line.trim().split("\\s+", 2);
            if (entry.length == 2 && !entry[0].startsWith("#")) {
              add(entry[0], entry[1]);
            }
          }
        }
      }
    } catch (IOException e) {
      // One failing manifest stops reading the rest; entries already read are kept.
      log.severe(e);
    }
  }

  private void add(String kind, String path) {
    switch (kind) {
      case "module":
        modules.add(path);
        break;
      case "privilege":
        privileges.add(path);
        break;
      case "admin-module":
        adminModules.add(path);
        break;
      case "cdb-admin-module":
        cdbOnlyAdminModules.add(path);
        break;
      // Unknown kinds are ignored.
      default:
        break;
    }
  }

  /** The class path locations of module definitions. */
  public Iterable<String> modules() {
    return modules;
  }

  /** The class path locations of privilege definitions. */
  public Iterable<String> privileges() {
    return privileges;
  }

  /** The servlet type names of admin modules. */
  public Iterable<String> adminModules() {
    return adminModules;
  }

  /** The servlet type names of admin modules only a container database offers. */
  public Iterable<String> cdbOnlyAdminModules() {
    return cdbOnlyAdminModules;
  }
}
