/*
 * Transcoder that turns a JSON entity into XML. The JSON body is parsed into tokens,
 * JSON2X3PReader maps them to X3P events, and X3PFactory streams those events as the new body. The
 * headers are rebuilt so that Content-Type names an XML type and X-APEX-PATH is recomputed.
 */
package oracle.dbtools.rt.json.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.x3p.X3PFactory;
import oracle.dbtools.common.x3p.impl.Event;
import oracle.dbtools.json.JSONParser;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.transcode.Transcoder;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.WebException;

@Service
public class JSONToXML implements Transcoder {

    @Override
    public Entity apply(Entity entity) {
        try {
            InputStream body = entity.body();
            EntityHeaders headers = entity.headers();
            EntityHeader mediaType = headers.header(HttpHeader.CONTENT_TYPE);
            // A body whose Content-Type is missing or is not a JSON type keeps its original
            // stream. Its headers are still rebuilt by transform.
            if(mediaType != null) {
                if(ContentType.contentType(mediaType.value()).matches(ContentTypes.JSON_TYPES)) {
                    Iterator<JSONToken> json = JSONParser.read(entity.body());
                    Iterator<Event> x3p = JSON2X3PReader.transform(json);
                    body = X3PFactory.newStream(x3p);
                } 
            }
            return Entities.entity(body, transform(headers).build());
        } catch (IOException e) {
            throw WebException.internalError(e);
        }
    }

    
    @Override
    public boolean canTransform(ContentType from, ContentType... to) {
        return from.matches(ContentTypes.JSON_TYPES) && ContentType.matches(ContentTypes.XML_TYPES, to);
    }

    private EntityHeadersBuilder transform(EntityHeaders headers) {
        EntityHeader mediaType = headers.header((HttpHeader.CONTENT_TYPE)); 
        // The result starts from an empty header set. Only X-APEX-PATH and Content-Type are
        // written, so other incoming headers are not carried over.
        EntityHeadersBuilder updatedHeaders = Entities.headers();
        EntityHeader location = headers.header("X-APEX-PATH");
        updatedHeaders.header("X-APEX-PATH", XMLToJSON.match(location.value()));
        if(mediaType != null ) {
            ContentType contentType = ContentType.contentType(mediaType.value());
            // The exact JSON type maps to the plain XML type. Any other matching type keeps its
            // base and has its suffix switched to xml.
            if(contentType.matches(new ContentType[]{ContentTypes.JSON})) {
                updatedHeaders.header(HttpHeader.CONTENT_TYPE, ContentTypes.XML); 
            } else {
                updatedHeaders.header(HttpHeader.CONTENT_TYPE, contentType.changeSuffix("xml"));
            }
        }
        return updatedHeaders;
    }
    

}
