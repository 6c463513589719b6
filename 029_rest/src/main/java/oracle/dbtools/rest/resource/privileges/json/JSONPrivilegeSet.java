package oracle.dbtools.rest.resource.privileges.json;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.privileges.EndUserAuthorizationConstraintImpl;
import oracle.dbtools.auth.privileges.PrivilegeConstraintImpl;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONNode;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Privileges read from JSON documents. A document holds one privilege object, or an array of them,
 * each with a {@code name}, optional {@code label} and {@code description}, and arrays of
 * {@code roles}, {@code patterns} (the request paths it protects) and {@code modules} (the names of
 * the resource modules it protects).
 */
public final class JSONPrivilegeSet {

  private final AuthorizationMappings mappings;
  /**
   * Maps a module name to the name of the privilege protecting it; when two privileges list the
   * same module, the one added last wins.
   */
  private final Map<String, String> modulePrivileges;

  private JSONPrivilegeSet(AuthorizationMappings mappings, Map<String, String> modulePrivileges) {
    this.mappings = mappings;
    this.modulePrivileges = modulePrivileges;
  }

  /** The constraint protecting the request's path, or null when none does. */
  public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
    MatchedTarget<AuthorizationConstraint> match = mappings.authorizationConstraint(request);
    return match == null ? null : match.target();
  }

  public AuthorizationMappings mappings() {
    return mappings;
  }

  /** The name of the privilege protecting the named module, or null. */
  public String modulePrivilege(String moduleName) {
    return modulePrivileges.get(moduleName);
  }

  /**
   * The services a Builder reads documents, makes mappings and logs with.
   */
  public static final class Dependencies {
    final JSONObjects json;
    final AuthorizationConstraints auth;
    final Log log;

    public Dependencies(JSONObjects json, AuthorizationConstraints auth, Log log) {
      this.json = json;
      this.auth = auth;
      this.log = log;
    }
  }

  /**
   * Collects privileges from any number of documents, then builds one set from all of them.
   */
  public static final class Builder {
    private final Dependencies deps;
    private final AuthorizationMappings.Builder mappings;
    private final Map<String, String> modulePrivileges = new HashMap<>();

    public Builder(Dependencies deps) {
      this.deps = deps;
      this.mappings = deps.auth.mappingsBuilder();
    }

    /** Add the privileges of the JSON document read from the stream. */
    public Builder add(InputStream in) throws IOException {
      // Without an API the patterns are mapped exactly as written in the document.
      return add("", in);
    }

    /**
     * Add the privileges of the JSON document read from the stream, which belong to the API
     * described: their patterns are below the API's base path.
     */
    public Builder add(APIDescription api, InputStream in) throws IOException {
      // The base path is prefixed to each pattern as it stands: base path "v1" and pattern "/emp"
      // map "/v1/emp".
      return add("/" + api.basePath(), in);
    }

    private Builder add(String basePath, InputStream in) throws IOException {
      JSONNode node = deps.json.read(in);
      // A top-level array is a list of privileges; any other node is cast to a single privilege
      // object.
      if (node instanceof JSONArray) {
        for (Object privilege : ((JSONArray) node).values()) {
          add(basePath, (JSONObject) privilege);
        }
      } else {
        add(basePath, (JSONObject) node);
      }
      return this;
    }

    public JSONPrivilegeSet build() {
      // The module map is copied, so privileges added to the builder after build do not change the
      // built set.
      return new JSONPrivilegeSet(mappings.build(), new HashMap<>(modulePrivileges));
    }

    private void add(String basePath, JSONObject privilege) {
      String name = text(privilege.get("name"));
      String label = text(privilege.get("label"));
      String description = text(privilege.get("description"));
      List<String> roles = texts(privilege.get("roles"));
      // Only a privilege with both a label and a description becomes an end-user constraint;
      // missing either, it is a plain privilege constraint.
      AuthorizationConstraint constraint = label == null || description == null
          ? new PrivilegeConstraintImpl(name, roles)
          : new EndUserAuthorizationConstraintImpl(name, roles, Translatables.notTranslatable(label),
              Translatables.notTranslatable(description));
      // Every pattern of the privilege maps to the same constraint object.
      for (String pattern : texts(privilege.get("patterns"))) {
        mappings.add(basePath + pattern, constraint);
      }
      for (String module : texts(privilege.get("modules"))) {
        modulePrivileges.put(module, name);
      }
      deps.log.finer("read privilege: " + name);
    }

    private static String text(Object value) {
      return value == null ? null : value.toString();
    }

    /**
     * A missing or non-array value gives an empty list, so a privilege without patterns or modules
     * adds no mapping for them.
     */
    private static List<String> texts(Object value) {
      List<String> texts = new ArrayList<>();
      if (value instanceof JSONArray) {
        for (Object item : ((JSONArray) value).values()) {
          texts.add(item.toString());
        }
      }
      return texts;
    }
  }
}
