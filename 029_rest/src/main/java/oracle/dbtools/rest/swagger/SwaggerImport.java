package oracle.dbtools.rest.swagger;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

/**
 * Turns an OpenAPI (Swagger) document into the SQL calls that define it as a resource module: one
 * module for the document, one template a path, one handler a path's operation. A document that
 * is not a JSON object with paths fails with JsonException or NullPointerException.
 */
public class SwaggerImport {

  public String importSwagger(String document) {
    JsonObject swagger;
    try (JsonReader reader = Json.createReader(new StringReader(document))) {
      swagger = reader.readObject();
    }
    String module = swagger.getJsonObject("info").getString("title");
    // Without a basePath the module title is used: title "hr" gives "/hr/".
    String basePath = swagger.getString("basePath", "/" + module + "/");
    // Keep a trailing slash: "/api" becomes "/api/".
    if (!basePath.endsWith("/")) {
      basePath = basePath + "/";
    }
    StringBuilder sql = new StringBuilder("BEGIN\n");
    sql.append("  ORDS.DEFINE_MODULE(p_module_name => ").append(literal(module))
        .append(", p_base_path => ").append(literal(basePath)).append(");\n");
    for (Map.Entry<String, JsonValue> path : swagger.getJsonObject("paths").entrySet()) {
      String pattern = pattern(path.getKey());
      sql.append("  ORDS.DEFINE_TEMPLATE(p_module_name => ").append(literal(module))
          .append(", p_pattern => ").append(literal(pattern)).append(");\n");
      // Path-item keys other than the HTTP methods, such as parameters, define no handler.
      for (String method : path.getValue().asJsonObject().keySet()) {
        if (!Arrays.asList("get", "put", "post", "delete", "options", "head", "patch", "trace")
            .contains(method.toLowerCase())) {
          continue;
        }
        // GET handlers get the json/collection source type and all others plsql/block; every
        // handler's source is empty.
        sql.append("  ORDS.DEFINE_HANDLER(p_module_name => ").append(literal(module))
            .append(", p_pattern => ").append(literal(pattern))
            .append(", p_method => ").append(literal(method.toUpperCase()))
            .append(", p_source_type => ").append(literal("GET".equalsIgnoreCase(method) ? "json/collection" : "plsql/block"))
            .append(", p_source => ").append(literal("")).append(");\n");
      }
    }
    // The closing slash line makes script runners execute the block.
    sql.append("  COMMIT;\nEND;\n/\n");
    return sql.toString();
  }

  /**
   * The template pattern of an OpenAPI path: no leading slash, <code>{id}</code> becomes :id.
   */
  private static String pattern(String path) {
    String pattern = path.startsWith("/") ? path.substring(1) : path;
    // For example "/emp/{id}" becomes "emp/:id"; braces holding a slash are left as they are.
    return pattern.replaceAll("\\{([^}/]+)\\}", ":$1");
  }

  private static String literal(String text) {
    // Quotes are doubled for a SQL literal: it's becomes 'it''s'.
    return "'" + text.replace("'", "''") + "'";
  }
}
