/*
 * Runs a PL/SQL block from the request resource, binding inbound values taken from an HTML form, a
 * JSON payload, multipart parts or the raw body, plus the request content type under two names.
 * Execution happens in a transaction for the request principal, on which the OWA helper is
 * initialised first. Out parameters produce a JSON object response; with none, the OWA output
 * becomes the response. On success the transaction closes with the response entity; on SQL or
 * runtime failure it is rolled back and closed. activate must run before generate, because it
 * creates the OWA helper.
 */
package oracle.dbtools.rt.plsql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCCall;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCTransaction;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.rest.requests.ImplicitParameter;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.json.JSONPayload;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.resource.generator.SQLResource;
import oracle.dbtools.rt.web.AcceptFormatting;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.VirusScanner;
import oracle.dbtools.rt.web.fileupload.FileUploadEntity;

import org.apache.commons.fileupload.FileItemStream;

/**
 * Invoke PL/SQL anonymous blocks
 *
 */
@Service(properties={@Property(name="oracle.dbtools.rt.web.ResourceGenerator",value="plsql/block"),
        @Property(name="oracle.dbtools.rt.web.ResourceGeneratorLabel",value="PL/SQL Block"),
        @Property(name="oracle.dbtools.rt.web.ResourceGeneratorDescription",value="Handle a request using the supplied PL/SQL anonymous block"),
        @Property(name="oracle.dbtools.rt.web.ResourceGeneratorExample",value="begin insert into media values(:path,:contentType,:body); end;")})
public class AnonymousBlockGenerator implements ResourceGenerator {

    // Supplies the transaction and call used per request, and is passed into OracleWebAccess by
    // activate.
    @Reference
    private JDBCCallProvider jdbc;
    // Null until activate runs; one instance serves every request this generator handles.
    private OracleWebAccess owa;
    // Applied only to the body, and only when the block references it.
    @Reference
    private VirusScanner scanner;

    // Matches the ResourceGenerator property value this service registers under.
    public static final String ANONYMOUS_BLOCK_TYPE = "plsql/block";

    @Override
    public Entity generate(ResourceRequest request) throws IOException {
        // Declared outside the try so the catch blocks can roll back the transaction and the
        // finally block can close the call.
        JDBCCall call = null;
        JDBCTransaction txn = null;
        Entity response = null;
        try {
            SQLResource resource = SQLResource.call(request);
            boolean isForm = Requests.isHtmlForm(request.request());
            boolean isMultipart = FileUploadEntity.isMultipartContent(request.request());
            boolean isJson = JSONPayload.isJson(request.request());

            // When the block references the body, both the form and JSON branches are skipped, so
            // the raw body or first uploaded file is bound instead of fields.
            boolean isBodyUsed = BODY.usedIn(resource.statement());
            String contentType = null;
            InputStream body = null;
            List<Pair<String, Object>> formFields = null;
            // Declare the content type parameter, also under its legacy name
            resource.parameter(CONTENT_TYPE.parameterName(), CONTENT_TYPE.asParameter());
            resource.parameter(OLD_CONTENT_TYPE, CONTENT_TYPE.asParameter());
            if (isForm && !isBodyUsed) {
                // may be several fields of the same name
                FormFields fields = Requests.formFields(request.request());
                formFields = new ArrayList<Pair<String,Object>>();
                for (String name : fields) {
                    for (String value : fields.values(name)) {
                        formFields.add(Pair.pair(name, value));
                    }
                }
                for (Pair<String, Object> formField : formFields) {
                    // Each field is declared as an IN parameter typed by its value's class; a
                    // repeated name is declared once per value.
                    resource.parameter(formField.first(), formField.second().getClass(), ParameterAccess.IN);
                }
            }
            // Populate form fields from JSON
            else if (isJson && !isBodyUsed) { // use json if we don't want raw input
                // JSON fields are not declared as parameters here; they only reach the block
                // through the inbound values map below.
                formFields = JSONPayload.toFields(request.request());
            }
            // Extract file contents and form fields from form-data description
            else {
                // Form-field parts are collected until the first file part; that file's content
                // type and stream become the body and the loop stops, so later fields and files
                // are ignored.
                if (isMultipart) {
                    formFields = new ArrayList<Pair<String, Object>>();
                    FileUploadEntity uploads = FileUploadEntity.fileUpload(request.request());
                    for (Iterator<FileItemStream> items = uploads.iterator(); items.hasNext();) {
                        FileItemStream upload = items.next();
                        if (!upload.isFormField()) {
                            contentType = upload.getContentType();
                            body = upload.openStream();
                            break;
                        } else {
                            String name = upload.getFieldName();
                            String value = null;
                            InputStream text = null;
                            try {
                                text = upload.openStream();
                                value = StreamCopy.string(text);
                            } finally {
                                Closeables.close(text);
                            }
                            // A form part whose text could not be read as a value is not bound.
                            if (value != null) {
                                formFields.add(Pair.pair(name, value));
                            }
                        }
                    }
                } else {
                    // Content type stays null when the request has none.
                    ContentType requestContentType = request.request().contentType();
                    if (requestContentType != null) {
                        contentType = requestContentType.toString();
                    }
                    body = request.request().body();
                }
                // isBodyUsed always leads here, since both earlier branches require it to be
                // false.
                if (isBodyUsed) {
                    resource.parameter(BODY.name(), BODY.asParameter());
                }
            }

            // The resource's inbound values map is filled in place, so the values put into it are
            // what gets bound.
            Map<String,Object> params = (Map<String,Object>)resource.inboundValues();
            // Both names are set even when contentType is null.
            params.put(CONTENT_TYPE.parameterName(), contentType);
            params.put(OLD_CONTENT_TYPE, contentType);
            if (formFields != null) {
                for (Pair<String,Object> formField : formFields) {
                    // A later field with the same name replaces an earlier one in the map, so only
                    // the last value of a repeated form field is bound.
                    params.put(formField.first(),formField.second());
                }
            }
            if (isBodyUsed) {
                // The body passes through the virus scanner before binding, and the scanned stream
                // replaces the original.
                body = scan(body);
                params.put(BODY.parameterName(), body);
            }

            // OWA is initialised on this transaction before the block runs, and its output is read
            // back from the same transaction when there are no out parameters.
            txn = jdbc.transaction(request.request().principal());
            owa.init(txn, request.request());
            call = jdbc.call(txn, resource.statement());
            call.bind(params);
            Map<String, Object> outboundValues = call.execute();
            // out parameters of the block become the response values
            Pair<EntityHeaders, Map<String, Object>> responseValues = resource.outboundValues(outboundValues);
            Map<String, Object> responseParameters = responseValues.second();
            EntityHeaders responseHeaders = responseValues.first();
            // Without out parameters the response comes from the OWA output
            if (responseParameters.isEmpty()) {
                response = Entities.merge(owa.response(txn), responseHeaders);
            } else {
                // Generate a json response for any out parameters in the block
                responseHeaders = Entities.merge(responseHeaders, Entities.headers(HttpHeader.CONTENT_TYPE, ContentTypes.JSON));
                // Redirect if placed in header
                if (isForm || isMultipart) {
                    // A forward header among the response headers turns a form or multipart
                    // submission into a redirect by adding a 302 status header.
                    EntityHeader forward = responseHeaders.header("X-APEX-FORWARD");
                    if (forward != null) {
                        responseHeaders = Entities.merge(responseHeaders, Entities.headers("X-APEX-STATUS-CODE", Integer.toString(HttpStatusCode.FOUND.statusCode())));
                    }
                }

                // JSON output options come from the formatting parameters of the request's Accept
                // header.
                AcceptFormatting contentFormatting = AcceptFormatting.contentFormatting(request.request());
                JSONOptions options = JSONOptions.configure(contentFormatting.parameters());
                InputStream json = toJson(options, responseParameters);
                response = Entities.entity(json, responseHeaders);
            }
            // close the current transaction to ensure all lobs/cursors are released
            return Entities.alsoClose(response, txn);
        } catch (SQLException e) {
            // Marks the transaction for rollback and closes it before rethrowing the SQL error
            // wrapped as a JDBCException.
            rollback(txn);
            throw JDBCException.wrap(e);
        } catch (RuntimeException e) {
            rollback(txn);
            throw e;
        } finally {
            // The call is closed on every path; the transaction is left open on success because
            // Entities.alsoClose ties it to the response.
            Closeables.close(call);
        }
    }

    // Creates the OWA helper from the injected JDBC provider; generate dereferences owa and fails
    // if this has not run.
    protected void activate(ServiceProperties props) throws Exception {
        owa = new OracleWebAccess(jdbc);
    }

    private InputStream scan(InputStream content) {
        return scanner.scan(content);
    }

    private InputStream toJson(JSONOptions options, Map<String, Object> results) {
        // An empty map yields an empty stream rather than an empty JSON object.
        if (results.isEmpty()) {
            return StreamCopy.emptyStream();
        }
        JSONBuilder b = JSONBuilder.o(options);
            // Each result becomes one property of a single JSON object, in the map's key order.
            for (String name : results.keySet()) {
                Object value = results.get(name);
                b.p(name, value);
        }
        return new ByteArrayInputStream(JSONBuilder.toByteArray(b.options(),b.build()));
    }

    // Null when the failure happened before the transaction was created, in which case there is
    // nothing to roll back.
    private static void rollback(Transaction txn) {
        if (txn != null) {
            txn.rollbackOnly();
            Closeables.close(txn);
        }
    }

    private final static ImplicitParameter BODY = ImplicitParameter.BODY;
    private final static ImplicitParameter CONTENT_TYPE = ImplicitParameter.CONTENT_TYPE;
    // Legacy parameter name that receives the same content type value as CONTENT_TYPE.
    private final static String OLD_CONTENT_TYPE = "contentType";
}
