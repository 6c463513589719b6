/*
 * Handles requests whose query string has alt=json set. target strips that parameter so the
 * request is dispatched again to the plain resource. On the way in, the request is marked as
 * preferring JSON types, and a body is passed through the transcoders with a preference for XML.
 * On the way out, the response is transcoded with a preference for JSON. The X-APEX-BASE and
 * X-APEX-PATH headers travel with each entity so the transcoders can resolve and rewrite paths.
 */
package oracle.dbtools.rt.json.xml;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.transcode.Transcoders;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.ReTargetingDispatcher;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;

/**
 * Resource dispatcher for requests carrying an alt=json query parameter. The request is
 * re-targeted without that parameter, a JSON request body is transcoded to XML and the
 * response is transcoded back to JSON.
 */
@Service(provides = ResourceDispatcher.class)
public class JSONDispatcher extends ReTargetingDispatcher<ReTargetingDispatcher.Target> {

    @Override
    protected EntityHeaders modifyRequestHeaders(Target t, RequestEntity req) {
        return prefer(ContentTypes.JSON_TYPES);
    }
    @Override
    protected Entity modifyRequestBody(Target t, RequestEntity req, InputStream body) throws IOException {
        Entity entity = Entities.entity(body, req.headers());
        // The raw body is wrapped with the request headers, and then the preference, base and path
        // headers are merged in. That lets the transcoders choose a converter that produces an XML
        // type.
        entity = transcoders.transform(prefer(entity, t.documentBase(), ContentTypes.XML_TYPES));
        return entity;
    }

    @Override
    protected Entity modifyResponse(Target t, Entity response) throws IOException {
        return transcoders.transform(prefer(response, t.documentBase(), ContentTypes.JSON_TYPES));
    }

    @Override
    protected Target target(RequestEntity request) {
        // A null result from match means alt=json is not present, and returning null tells the
        // base dispatcher that this request is not handled here.
        String match = XMLToJSON.match(request.path());
        if(match == null) { 
            return null;
        }
        return new Target(match);
    }

    private EntityHeaders prefer(ContentType... preferred) {
        EntityHeadersBuilder preferedHeaders = Entities.headers();
        // The content types are copied into a CharSequence array because the header builder takes
        // CharSequence values.
        CharSequence[] types = new CharSequence[preferred.length];
        for (int i=0; i<types.length; i++) {
            types[i] = preferred[i];
        }
        preferedHeaders.header("X-APEX-PREFERRED-CONTENT-TYPE", types);
        return preferedHeaders.build();
    }
    /**
     * The document base goes with the entity, for the transcoder to resolve links against.
     */
    private Entity prefer(Entity entity, String docBase, ContentType... preferred) {
        return Entities.merge(entity, Entities.merge(prefer(preferred), Entities.headers("X-APEX-BASE", docBase, "X-APEX-PATH", "./")));
    }
    @Reference
    private Transcoders transcoders;
}
