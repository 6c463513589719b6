/*
 * Looks up every published template and handler of a module by its base path, builds a module in
 * memory from the rows, and streams it as a JSON API description. handleMetadata drives the flow.
 * module() runs the query, and addBinds turns each handler source's bind variables into implicit
 * parameters. writeJSONSwagger then writes the document from top to bottom. The writers are
 * protected hooks for the version, server information, body parameters, response content and
 * definitions, so a subclass can change the layout while the base keeps the order of properties.
 * Query, JSON streams, patterns and type helper are set once in the constructor and only read
 * afterwards.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.routes.PathToken;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternsProvider;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.SwaggerURIParameter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.TransformedURIEntity;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * Reads a published module of the schema (its templates and handlers) and writes it as an API
 * description: Swagger 2.0 here, with hooks a subclass overrides for another layout.
 */
public abstract class SwaggerModelGeneratorBase {

  /**
   * Rows are ordered by template, then by handler, so each template's handlers are added in id
   * order. Only published services whose base path equals the bound :path are read.
   */
  private static final String MODULE_SERVICES = "select module_id, name, base_path, status, template_id, "
      + "uri_template, handler_id, method, source_type, source from user_ords_services "
      + "where status = 'PUBLISHED' and base_path = :path order by template_id, handler_id";

  private final Connection conn;
  private final JDBCStatements jdbc;
  private final Statement moduleServices;
  private final JSONStreams json;
  protected final ResourceModulePatterns routes;
  private final BindExtractor bindExtractor;
  protected final ORDSTypes types;

  protected SwaggerModelGeneratorBase(Connection conn, JDBCStatements jdbc, Statements stmts, JSONStreams json,
      ResourceModulePatterns routes, BindExtractor bindExtractor, SQLParameters sqlParams, ORDSTypes types) {
    this.conn = conn;
    this.jdbc = jdbc;
    // With no statements the query stays null, so module() cannot run; only writing a module the
    // caller already holds is possible then.
    this.moduleServices = stmts == null ? null
        : stmts.query().append(MODULE_SERVICES).parameter("path", String.class).build();
    this.json = json;
    this.routes = routes;
    this.bindExtractor = bindExtractor;
    this.types = types;
  }

  /**
   * Builds a generator without database access. The connection, statements and bind extractor are
   * null, so addBinds returns at once and only writeJSONSwagger on a given module is usable.
   */
  protected SwaggerModelGeneratorBase(ResourceModulePatterns routes, JSONStreams json) {
    this(null, null, null, json, routes, null, null, new ORDSTypes());
  }

  /**
   * Writes the description of the module published at the path, or answers 404 when none is.
   */
  public void handleMetadata(HttpServletRequest request, HttpServletResponse response, String path)
      throws IOException {
    Module module;
    try {
      module = module(path);
    } catch (SQLException e) {
      // A database failure surfaces as an IOException to fit the servlet signature, keeping the
      // SQLException as its cause.
      throw new IOException(e);
    }
    // When neither form of the path finds a published row, the module stays null; the answer is
    // 404 and no JSON is written.
    if (module == null) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    writeJSONSwagger(request, response, module);
  }

  private Module module(String path) throws SQLException {
    Module module = null;
    // The first attempt binds the path without a leading slash, so "/hr/" is tried as "hr/".
    Map<String, Object> binds = Map.of("path", path.startsWith("/") ? path.substring(1) : path);
    // At most two queries run, and the loop stops as soon as one of them yields any row.
    for (int attempt = 0; attempt < 2 && module == null; attempt++) {
      try (BindableQuery query = jdbc.query(conn, moduleServices).bind(binds); ResultSet rs = query.executeQuery()) {
        while (rs.next()) {
          // The module's fields are taken from the first row only; later rows never change them.
          if (module == null) {
            module = new Module();
            module.id = rs.getInt("module_id");
            module.name = rs.getString("name");
            module.prefix = rs.getString("base_path");
            module.status = rs.getString("status");
          }
          String uriTemplate = rs.getString("uri_template");
          // Rows sharing a uri_template reuse one Template, so a GET and a POST on "emp/:id"
          // become one template with two handlers.
          Template template = module.getTemplates().get(uriTemplate);
          if (template == null) {
            template = new Template();
            template.id = rs.getInt("template_id");
            template.uriTemplate = uriTemplate;
            template.priority = 0;
            module.getTemplates().put(uriTemplate, template);
          }
          Handler handler = new Handler();
          handler.id = rs.getInt("handler_id");
          // Upper-casing lets later checks compare against "GET" and "DELETE" whatever case is
          // stored.
          handler.method = rs.getString("method").toUpperCase();
          handler.sourceType = rs.getString("source_type");
          handler.source = rs.getString("source");
          // Binds are derived per handler from its own source, using the template's URI to tell
          // path parameters apart.
          addBinds(template, handler);
          template.getHandlers().add(handler);
        }
      }
      // The second attempt uses the path unchanged, for example "/hr/", and runs only when the
      // stripped form found nothing.
      binds = Map.of("path", path);
    }
    return module;
  }

  /**
   * The bind variables of the handler's source that no URI parameter of its template sets are
   * implicit parameters of the handler: body ones for a handler taking a body, else query ones.
   */
  private void addBinds(Template template, Handler handler) {
    // Without an extractor (the database-less constructor) or without source text, there are no
    // implicit parameters to add.
    if (bindExtractor == null || handler.source == null) {
      return;
    }
    Set<String> uriNames = new TreeSet<>();
    for (SwaggerURIParameter uriParameter : transformToOpenAPIUri(template.uriTemplate).getParameters()) {
      uriNames.add(uriParameter.getName());
    }
    int order = 0;
    for (Bind bind : bindExtractor.getBinds(handler.source)) {
      Parameter parameter = new Parameter();
      parameter.implicit = true;
      parameter.name = bind.getName();
      parameter.bindName = bind.getName();
      parameter.accessMethod = "IN";
      // Take template "emp/:id" and a POST source "update emp set sal = :sal where id = :id". Then
      // id gets source URI and sal gets body; under a GET handler, sal would get query.
      parameter.sourceType = uriNames.contains(bind.getName()) ? "URI"
          : ("GET".equals(handler.method) || "DELETE".equals(handler.method)) ? "query" : "body";
      parameter.order = order++;
      // Parameters are keyed by name, so a repeated bind name replaces the earlier entry, while
      // order still counts each one.
      handler.parameters.put(parameter.name, parameter);
    }
  }

  /**
   * The template's URI in OpenAPI form ({@code :id} becomes <code>{id}</code>) with its parameters.
   */
  public TransformedURIEntity transformToOpenAPIUri(String uri) {
    TransformedURIEntity entity = new TransformedURIEntity();
    RoutePattern pattern = RoutePatternsProvider.getInstance().routePattern(uri);
    StringBuilder transformed = new StringBuilder();
    for (PathToken token : pattern.tokens()) {
      switch (token.type()) {
        case PARAMETER:
        case COMPOUND_PARAMETER:
        case GLOB:
          // A glob token gets the fixed name path; parameter tokens keep their own name.
          String name = token.type() == PathToken.Type.GLOB ? "path" : token.name();
          transformed.append('{').append(name).append('}');
          entity.getParameters().add(new SwaggerURIParameter(name, token.type(), null));
          break;
        default:
          transformed.append(token.toString());
          break;
      }
    }
    // Exactly one URI is added, which is why callers read index 0.
    entity.getURIs().add(transformed.toString());
    return entity;
  }

  /**
   * Writes the module's description: version, server information, one path a template with one
   * operation a handler, then the schemas of the bodies and types used.
   */
  public void writeJSONSwagger(HttpServletRequest request, HttpServletResponse response, Module module)
      throws JSONIOException, IOException {
    // The content type is set before the output stream is opened, so it is in place before any
    // byte is written.
    setResponseContentType(response);
    try (JSONWriter json = this.json.jsonWriter(response.getOutputStream())) {
      json.startObject();
      addStandardVersion(json);
      addServerInformation(json, module, request);
      // Holds only application/json here. It is written once at the top and passed on to the
      // writers of bodies and definitions.
      List<String> consumed = new ArrayList<>();
      consumed.add("application/json");
      writeConsumes(json, consumed);
      if (shouldWriteProduces()) {
        json.propertyName("produces");
        json.startArray();
        json.value("application/json");
        json.endArray();
      }
      // These collect the types and payloads to describe under definitions. The base
      // writeRequestBodyParameters adds nothing to them, so they fill only through an overriding
      // version; otherwise definitions is skipped.
      TreeSet<String> complexTypeRefs = new TreeSet<>();
      List<Payload> payloads = new ArrayList<>();
      json.propertyName("paths");
      json.startObject();
      for (Template template : module.getTemplates().values()) {
        // Each template becomes one path key: "/" plus its OpenAPI form, so "emp/:id" gives
        // "/emp/{id}".
        json.propertyName("/" + transformToOpenAPIUri(template.uriTemplate).getURIs().get(0));
        json.startObject();
        for (Handler handler : template.getHandlers()) {
          // Operation keys are written in lower case (get, post), while the stored method is upper
          // case.
          json.propertyName(handler.method.toLowerCase());
          json.startObject();
          includeIfExists(json, "description", Text.escapeHtml(handler.comments));
          // Each handler gets a fresh sorted set for its own body parameters.
          writeRequestBodyParameters(json, module, handler, complexTypeRefs, payloads, new TreeSet<Parameter>(), consumed);
          // Every operation gets a single 200 response with a generic object schema; no other
          // status is described.
          json.propertyName("responses");
          json.startObject();
          json.propertyName("200");
          json.startObject();
          json.property("description", "output of the endpoint");
          // The start and end hooks wrap the schema. They do nothing here, so the schema sits
          // directly in the response object; a subclass can nest it.
          writeStatusContentStart(json);
          json.propertyName("schema");
          json.startObject();
          json.property("type", "object");
          json.endObject();
          writeStatusContentEnd(json);
          json.endObject();
          json.endObject();
          json.endObject();
        }
        json.endObject();
      }
      json.endObject();
      // Definitions come after paths because the paths pass is what fills the type and payload
      // collections.
      writeDefinitions(json, complexTypeRefs, payloads, consumed);
      json.endObject();
      json.flush();
    }
  }

  protected void addStandardVersion(JSONWriter json) {
    json.property("swagger", "2.0");
  }

  protected void addServerInformation(JSONWriter json, Module module, HttpServletRequest request) {
    json.propertyName("info");
    json.startObject();
    json.property("title", "ORDS generated API for " + module.name);
    json.property("version", "1.0.0");
    json.endObject();
    // Host and port come from the request, so the document names the server it was fetched from.
    json.property("host", request.getServerName() + ":" + request.getServerPort());
    String uri = request.getRequestURI();
    // Every "/open-api-catalog" in the request URI is removed, so "/ords/hr/open-api-catalog/emp/"
    // gives "/ords/hr/emp/".
    json.property("basePath", uri.replace("/open-api-catalog", ""));
    json.propertyName("schemes");
    json.startArray();
    json.value(request.getScheme());
    json.endArray();
  }

  /**
   * Swagger 2.0 lists every input under parameters, a body as one parameter "in": "body".
   */
  protected void writeRequestBodyParameters(JSONWriter json, Module module, Handler handler,
      TreeSet<String> complexTypeRefs, List<Payload> payloads, TreeSet<Parameter> payload, List<String> consumed) {
    // A handler with no parameters gets no parameters property at all.
    if (handler.parameters.isEmpty()) {
      return;
    }
    json.propertyName("parameters");
    json.startArray();
    List<Parameter> bodyParameters = new ArrayList<>();
    for (Parameter parameter : handler.parameters.values()) {
      // Only IN parameters are request inputs; any other access method is left out.
      if (!"IN".equalsIgnoreCase(parameter.accessMethod)) {
        continue;
      }
      // Body parameters are held back here so that all of them can be written together, after the
      // others, as one parameter.
      String in = getOpenAPIIn(parameter, handler);
      if ("body".equals(in)) {
        bodyParameters.add(parameter);
        continue;
      }
      json.startObject();
      json.property("name", parameter.name);
      json.property("in", in);
      // Path parameters are marked required; query and header parameters carry no required flag.
      if ("path".equals(getOpenAPIIn(parameter, handler))) {
        json.propertyName("required");
        json.value(true);
      }
      json.property("type", getOpenAPIType(parameter.paramType));
      // Implicit parameters, the ones derived from bind variables, are described as "implicit";
      // explicit ones carry their escaped comment.
      includeIfExists(json, "description", parameter.implicit ? "implicit" : Text.escapeHtml(parameter.comments));
      json.endObject();
    }
    // All body parameters merge into one parameter named body whose inline object schema has one
    // property each, so sal and comm become two properties of a single schema.
    if (!bodyParameters.isEmpty()) {
      json.startObject();
      json.property("name", "body");
      json.property("in", "body");
      json.propertyName("schema");
      json.startObject();
      json.property("type", "object");
      json.propertyName("properties");
      json.startObject();
      for (Parameter parameter : bodyParameters) {
        json.propertyName(parameter.name);
        json.startObject();
        json.property("type", getOpenAPIType(parameter.paramType));
        json.endObject();
      }
      json.endObject();
      json.endObject();
      json.endObject();
    }
    json.endArray();
  }

  protected void writeConsumes(JSONWriter json, List<String> consumed) {
    json.propertyName("consumes");
    json.startArray();
    for (String mime : consumed) {
      json.value(mime);
    }
    json.endArray();
  }

  /**
   * This hook decides whether produces is written; the base always writes it, as application/json.
   */
  protected boolean shouldWriteProduces() {
    return true;
  }

  protected void writeStatusContentStart(JSONWriter json) {
  }

  protected void writeStatusContentEnd(JSONWriter json) {
  }

  protected void writeDefinitions(JSONWriter json, Set<String> complexTypesAndReferences, List<Payload> payloads,
      List<String> consumed) {
    // When there are no types and no payloads, nothing is written, not even an empty definitions
    // object.
    if (skipDefinitions(complexTypesAndReferences, payloads)) {
      return;
    }
    json.propertyName("definitions");
    json.startObject();
    writeDefinitionsAndPayloads(json, complexTypesAndReferences, payloads);
    json.endObject();
  }

  /**
   * This prefix begins the $ref values built in writeBodies; a layout that keeps schemas elsewhere
   * returns another one.
   */
  protected String getDefinitionsPrefix() {
    return "#/definitions/";
  }

  protected abstract void setResponseContentType(HttpServletResponse response);

  protected boolean skipDefinitions(Set<String> complexTypesAndReferences, List<Payload> payloads) {
    return complexTypesAndReferences.isEmpty() && payloads.isEmpty();
  }

  /**
   * One schema a complex type used, then one object schema a request body.
   */
  protected void writeDefinitionsAndPayloads(JSONWriter json, Set<String> complexTypesAndReferences,
      List<Payload> payloads) {
    for (String type : complexTypesAndReferences) {
      // Excluded types get no schema even when referenced.
      if (types.isExcludedComplexType(type)) {
        continue;
      }
      json.propertyName(type);
      types.handleComplexOutType(json, type);
    }
    for (Payload payload : payloads) {
      json.propertyName(payload.name);
      json.startObject();
      json.property("type", "object");
      json.propertyName("properties");
      json.startObject();
      for (Parameter parameter : payload.parameters) {
        json.propertyName(parameter.name);
        json.startObject();
        json.property("type", getOpenAPIType(parameter.paramType));
        // A pattern is added only when the type helper returns a non-empty one for this type.
        includeIfExists(json, "pattern", types.getSimpleTypePattern(parameter.paramType));
        json.endObject();
      }
      json.endObject();
      json.endObject();
    }
  }

  /**
   * The request bodies, one a payload, under {@code requestBodies}.
   */
  protected void writeBodies(JSONWriter json, List<Payload> payloads, List<String> consumed) {
    // No requestBodies property is written when there are no payloads.
    if (payloads.isEmpty()) {
      return;
    }
    json.propertyName("requestBodies");
    json.startObject();
    for (Payload payload : payloads) {
      json.propertyName(payload.name);
      json.startObject();
      json.propertyName("content");
      json.startObject();
      for (String mime : consumed) {
        json.propertyName(mime);
        json.startObject();
        json.propertyName("schema");
        json.startObject();
        // Each body points at the schema that writeDefinitionsAndPayloads wrote under the same
        // name, so a payload EMP refers to "#/definitions/EMP".
        json.property("$ref", getDefinitionsPrefix() + payload.name);
        json.endObject();
        json.endObject();
      }
      json.endObject();
      json.endObject();
    }
    json.endObject();
  }

  protected void includeIfExists(JSONWriter json, String name, String value) {
    // Null and empty strings both leave the property out entirely.
    if (value != null && !value.isEmpty()) {
      json.property(name, value);
    }
  }

  protected boolean hasBodyParameters(Handler handler) {
    for (Parameter parameter : handler.parameters.values()) {
      // A parameter counts when its source is body, or when it is explicit, IN, and neither URI
      // nor header. The implicit query-sourced binds of a GET handler therefore do not count.
      if ("body".equalsIgnoreCase(parameter.sourceType)
          || (!parameter.implicit && "IN".equalsIgnoreCase(parameter.accessMethod)
              && !"URI".equalsIgnoreCase(parameter.sourceType) && !"HEADER".equalsIgnoreCase(parameter.sourceType))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Where a parameter is given: the path for a URI parameter, a header, else the query string
   * (GET, DELETE) or the body.
   */
  protected String getOpenAPIIn(Parameter parameter, Handler handler) {
    // Checks run in order. A URI or header source decides before the method does; after that, a
    // query source or a GET or DELETE handler gives query, so a body-sourced parameter of a GET
    // still goes in the query string.
    if ("URI".equalsIgnoreCase(parameter.sourceType)) {
      return "path";
    }
    if ("HEADER".equalsIgnoreCase(parameter.sourceType)) {
      return "header";
    }
    if ("query".equalsIgnoreCase(parameter.sourceType) || "GET".equalsIgnoreCase(handler.method)
        || "DELETE".equalsIgnoreCase(handler.method)) {
      return "query";
    }
    return "body";
  }

  /**
   * The JSON schema type of a parameter type name; string when unknown.
   */
  protected String getOpenAPIType(String paramType) {
    if (paramType == null) {
      return "string";
    }
    // The match ignores case, so "int" and "INT" both give integer; any other name falls back to
    // string.
    switch (paramType.toUpperCase()) {
      case "INT":
        return "integer";
      case "DOUBLE":
        return "number";
      case "BOOLEAN":
        return "boolean";
      default:
        return "string";
    }
  }

  /**
   * True when an Accept header of the request names the media type.
   */
  protected boolean isAccepted(HttpServletRequest request, String mediaType) {
    Enumeration<String> accepts = request.getHeaders("Accept");
    while (accepts != null && accepts.hasMoreElements()) {
      // One Accept header may list several types separated by commas. Each entry is trimmed and
      // compared whole, ignoring case, so "application/json;q=0.9" does not equal
      // "application/json".
      for (String accept : accepts.nextElement().split(",")) {
        if (accept.trim().equalsIgnoreCase(mediaType)) {
          return true;
        }
      }
    }
    return false;
  }
}
