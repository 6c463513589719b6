/*
 * Specialises the shared Swagger generator base for OpenAPI 3.0. It supplies the version key, the
 * info and servers block, each handler's parameters and requestBody, the components section and
 * the response media type. writeRequestBodyParameters fills the caller's complexTypeRefs set,
 * payload set and payloads list. writeDefinitions turns the payloads list it is handed into
 * schemas and bodies, so both must receive the same list. Every $ref uses getDefinitionsPrefix,
 * which has to match the components/schemas path that writeDefinitions opens.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

@Provides(OpenAPIModelGenerator.class)
public class OpenAPIModelGeneratorImpl extends SwaggerModelGeneratorBase implements OpenAPIModelGenerator {

  /**
   * Injected constructor; every collaborator is passed straight to the base class.
   */
  @Inject
  public OpenAPIModelGeneratorImpl(
          @Named("ords") Connection conn,
          JDBCStatements jdbc,
          Statements stmts,
          JSONStreams json,
          ResourceModulePatterns routes,
          BindExtractor bindExtractor,
          SQLParameters sqlParams,
          ORDSTypes types) {
    super(conn, jdbc, stmts, json, routes, bindExtractor, sqlParams, types);
    
  }

  /**
   * Two-argument form that hands only routes and json to the base class.
   */
  public OpenAPIModelGeneratorImpl(ResourceModulePatterns routes, JSONStreams json) {
    super(routes, json);
  }

  @Override
  protected void addStandardVersion(JSONWriter json) {
    json.property("openapi", "3.0.0");
  }

  @Override
  protected void addServerInformation(JSONWriter json, Module module, HttpServletRequest request) {
    json.propertyName("info");
    json.startObject();
    json.property("title", "ORDS generated API for " + module.name);
    json.property("version", "1.0.0");

    json.endObject();

    json.propertyName("servers");
    json.startArray();
    json.startObject();
    // The server URL is the catalog request URL with every /open-api-catalog occurrence removed.
    // For example, /ords/hr/open-api-catalog/emp/ becomes /ords/hr/emp/, so clients call the
    // module itself.
    String uri = request.getRequestURL().toString();
    String url = uri.replace("/open-api-catalog", "");

    json.property("url", url);

    includeIfExists(json, "description", Text.escapeHtmlKeepMarkdown(module.comments));

    json.endObject();
    json.endArray();
  }

  @Override
  protected void writeRequestBodyParameters(JSONWriter json,
          Module module,
          Handler handler,
          TreeSet<String> complexTypeRefs,
          List<Payload> payloads,
          TreeSet<Parameter> payload,
          List<String> consumed) {
    // Number for a new payload. With two payloads already recorded this is 3, which yields a name
    // like hr_ITEM_3.
    Integer payloadId = payloads.size() + 1;
    // A request body is produced only for non-GET handlers with body parameters. Otherwise body
    // and query inputs are written as ordinary parameters.
    boolean shouldWritePayload = !"GET".equalsIgnoreCase(handler.method) && hasBodyParameters(handler);
    if (!handler.parameters.isEmpty()) {
      json.propertyName("parameters");
      json.startArray();

      List<Parameter> implicit = new ArrayList<Parameter>();
      Boolean hasImplicitBodyParams = false;
      Boolean hasExplicitBodyParams = false;
      Boolean hasURIParams = true;

      // find any implicit body parameter or explicit body parameters and
      // collate them in to one model def
      for (Parameter param : handler.parameters.values()) {
        if(!param.implicit || (param.implicit && param.sourceType.equals("query"))) {
          if (param.accessMethod.equals("IN")) {
            if (param.implicit) {
              hasImplicitBodyParams = true;
              implicit.add(param);
            } else {
              hasExplicitBodyParams = true;
              payload.add(param);
              if (!types.isSimpleType(param)) {
                complexTypeRefs.add(param.paramType);
              }
            }
          }
        } else if (param.implicit && "IN".equalsIgnoreCase(param.accessMethod) && "body".equalsIgnoreCase(param.sourceType) ) {
          hasImplicitBodyParams = true;
          implicit.add(param);
        } else if (param.implicit && "IN".equalsIgnoreCase(param.accessMethod) && "URI".equalsIgnoreCase(param.sourceType) ) {
          hasURIParams = true;
          implicit.add(param);
        }
      }

      if (hasImplicitBodyParams || hasExplicitBodyParams || hasURIParams) {

        for (Parameter impl : implicit) {

          // When a request body is written, implicit body and query inputs move into the payload.
          // URI inputs always stay here as parameters, and those mapped to path are marked
          // required, as OpenAPI demands for path parameters.
          if (impl.sourceType.equalsIgnoreCase("body") || impl.sourceType.equalsIgnoreCase("uri") || impl.sourceType.equalsIgnoreCase("query")) {
            if (shouldWritePayload && !impl.sourceType.equalsIgnoreCase("uri")) {
              payload.add(impl);
            } else {
              json.startObject();
              String in = getOpenAPIIn(impl, handler);
              json.property("name", impl.name);
              json.property("in", in);
              if ("path".equals(in)) {
                json.propertyName("required");
                json.value(true);
              }
              json.propertyName("schema");
              json.startObject();
              json.property("type", "string");
              includeIfExists(json, "pattern", impl.pattern);
              json.endObject();
              // Falls back to the literal description implicit when the parameter has no comments.
              if (impl.comments != null && impl.comments.length() > 0) {
                json.property("description", Text.escapeHtml(impl.comments));
              } else {
                json.property("description", "implicit");
              }
              json.endObject();
            }
          }

        }

        // Each branch below opens exactly one object, which the endObject after the if/else
        // closes. The URI branch is the exception: it closes its own object and continues, so keep
        // this balance when editing. Body and URI entries are left out here when a request body is
        // written, because the request body's Payload carries them instead.
        for (Parameter expl : payload) {
          if (expl.sourceType.equalsIgnoreCase("body") || expl.sourceType.equalsIgnoreCase("uri")) {
            if (shouldWritePayload) {
              continue;
            }

            if (expl.accessMethod.equalsIgnoreCase("IN") && expl.sourceType.equalsIgnoreCase("URI")) {
              json.startObject();
              json.property("name", expl.name);
              includeIfExists(json, "in", getOpenAPIIn(expl, handler));
              json.propertyName("schema");
              json.startObject();
              includeIfExists(json, "type", getOpenAPIType(expl.paramType));
              includeIfExists(json, "pattern", types.getSimpleTypePattern(expl.paramType));
              json.endObject();
              json.propertyName("required");
              json.value(true);
              json.endObject();
              continue;
            } else {
              if (types.isSimpleType(expl)) {
                json.startObject();
                json.property("name", expl.name);

                includeIfExists(json, "in", getOpenAPIIn(expl, handler));

                json.propertyName("schema");
                json.startObject();

                includeIfExists(json, "type", getOpenAPIType(expl.paramType));
                includeIfExists(json, "pattern", types.getSimpleTypePattern(expl.paramType));

                json.endObject();
              } else {
                json.startObject();

                // A complex type is written as an object keyed by the parameter name, holding a
                // $ref to that type's schema.
                json.propertyName(expl.name);
                json.startObject();
                json.property("$ref", getDefinitionsPrefix() + expl.paramType);
                json.endObject();
              }
            }
          } else {
            // Any other source, such as query, is always listed as a parameter, even while a
            // request body is written; simple ones are marked required.
            if (types.isSimpleType(expl)) {
              json.startObject();
              json.property("name", expl.name);

              includeIfExists(json, "in", getOpenAPIIn(expl, handler));

              json.propertyName("schema");
              json.startObject();

              includeIfExists(json, "type", getOpenAPIType(expl.paramType));
              includeIfExists(json, "pattern", types.getSimpleTypePattern(expl.paramType));

              json.endObject();

              json.propertyName("required");
              json.value(true);
            } else {
              json.startObject();

              json.propertyName(expl.name);
              json.startObject();
              json.property("$ref", getDefinitionsPrefix() + expl.paramType);
              json.endObject();
            }
          }
          json.endObject();

        }
      }
      json.endArray();
      // create request body, may need to protect against multiple binds available for reuse
      if (shouldWritePayload && !handler.parameters.isEmpty()) {
        // The name is the module name, an underscore, then BATCHLOAD or ITEM, plus _N when
        // payloads already exist. With module hr and none recorded this gives hr_ITEM; with one
        // recorded it gives hr_ITEM_2.
        StringBuilder payloadName = new StringBuilder(module.name).append("_");
        boolean isBatchLoad = "object/action;type=batch".contentEquals(handler.sourceType);
        if (isBatchLoad) {
          payloadName.append("BATCHLOAD");
        } else {
          payloadName.append("ITEM");
        }
        if (payloadId > 1) {
          payloadName.append("_").append(payloadId);
        }

        Payload candidate = new Payload(handler, payload, payloadName.toString());
        // An equal existing Payload is reused, so identical bodies share one schema name. A new
        // non-batch Payload is appended to the shared list for writeDefinitions, while batch-load
        // payloads are never recorded.
        if (payloads.contains(candidate)) {
          candidate = payloads.get(payloads.indexOf(candidate));
        } else if (!isBatchLoad) {
          payloads.add(candidate);
          payloadId++;
        }
        json.propertyName("requestBody");
        json.startObject();
        json.propertyName("content");
        json.startObject();

        // Ordinary bodies reference their payload schema under application/json. Batch loads
        // instead list every consumed MIME type with an empty schema.
        if (!isBatchLoad) {
          // MIME TYPE
          json.propertyName("application/json");
          json.startObject();

          json.propertyName("schema");
          json.startObject();
          json.property("$ref", getDefinitionsPrefix() + candidate.name);
          json.endObject();

          json.endObject();

        } else {
          for (String mime : consumed) {
            json.propertyName(mime);
            json.startObject();
            json.propertyName("schema");
            json.startObject();
            json.endObject();
            json.endObject();
          }
        }
        json.endObject(); // end content
        json.endObject(); // end request body;
      }
    }

  }

  /**
   * OpenAPI 3 states media types inside each content object, so no consumes list is written.
   */
  @Override
  protected void writeConsumes(JSONWriter json, List<String> consumed) {
    // do nothing Not needed in open api
  }

  @Override
  protected boolean shouldWriteProduces() {
    return false;
  }

  @Override
  protected void writeStatusContentStart(JSONWriter json) {
    // Leaves two objects open, content and application/json, which writeStatusContentEnd must
    // close.
    json.propertyName("content");
    json.startObject();
    json.propertyName("application/json");
    json.startObject();

  }

  @Override
  protected void writeStatusContentEnd(JSONWriter json) {
    json.endObject();
    json.endObject();
  }

  @Override
  protected void writeDefinitions(JSONWriter json, Set<String> complexTypesAndReferences, List<Payload> payloads, List<String> consumed) {
    // When skipDefinitions says there is nothing to define, not even an empty components object is
    // written.
    if (skipDefinitions(complexTypesAndReferences, payloads)) {
      return;
    }

    // Add definitions
    json.propertyName("components");
    json.startObject();
    json.propertyName("schemas");
    json.startObject();

    // Type definitions and payload schemas share one schemas object. Request bodies follow as its
    // sibling inside components.
    writeDefinitionsAndPayloads(json, complexTypesAndReferences, payloads);
    // end schema
    json.endObject();
    // Now writes request bodies
    writeBodies(json, payloads, consumed);

    // end components
    json.endObject();
  }

  @Override
  protected String getDefinitionsPrefix() {
    return "#/components/schemas/";
  }

  @Override
  protected void setResponseContentType(HttpServletResponse response) {
    response.setContentType(ContentTypes.OPEN_API_V3_JSON.mediaType());
  }

  @Override
  public boolean canTransformRequest(HttpServletRequest request) {
    // Both the versioned and the plain OpenAPI JSON media types are accepted.
    return super.isAccepted(request, ContentTypes.OPEN_API_V3_JSON.toString())
            || super.isAccepted(request, ContentTypes.OPEN_API_JSON.toString());
  }
}
