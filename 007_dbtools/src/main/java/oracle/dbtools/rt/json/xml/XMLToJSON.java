/*
 * Transcoder that turns an XML entity into a streamed JSON entity. It also holds the shared
 * settings that drive the conversion. multipleElements and rewritePath add to lists that the inner
 * Profile reads on every call, so anything registered later affects later transforms. apply hands
 * the XML reader, the request's document base and that profile to XMLToJSONStream, which converts
 * lazily as the body is read. The static match and mutatePath methods read and set the alt query
 * parameter, and the dispatcher, JSONToXML and the writer rely on them.
 */
package oracle.dbtools.rt.json.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.common.x3p.X3PElement;
import oracle.dbtools.common.x3p.X3PFactory;
import oracle.dbtools.common.x3p.X3PPath;
import oracle.dbtools.common.x3p.X3PReader;
import oracle.dbtools.common.x3p.X3PSelector;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.transcode.Transcoder;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

/**
 * X3P to JSON transcoding service.
 */
@Service(provides = {XMLToJSON.class, Transcoder.class})
public class XMLToJSON implements Transcoder {

    
    @Override
    public Entity apply(Entity entity) {
        try {
            EntityHeaders headers = entity.headers();
            EntityHeader mediaType = headers.header(HttpHeader.CONTENT_TYPE); 
            // An entity without a Content-Type, or with a non-XML type, is returned as it is.
            if(mediaType == null) { return entity; };
            ContentType contentType = ContentType.contentType(headers.header(HttpHeader.CONTENT_TYPE).value());
            if(!contentType.matches(ContentTypes.XML_TYPES)) { return entity; }
            String documentBase = Requests.documentBase(entity);
            JSONProfile profile = profile();
            X3PReader reader = X3PFactory.newReader(entity.body());
            XMLToJSONStream stream = new XMLToJSONStream(reader, documentBase, profile);
            return Entities.entity(stream, transform(headers, profile));
        } catch (IOException e) {
            throw WebException.internalError(e);
        }
    }
    
    @Override
    public boolean canTransform(ContentType from, ContentType... to) {
        return from.matches(ContentTypes.XML_TYPES) && ContentType.matches(ContentTypes.JSON_TYPES, to);
    }
    
    
    // Registers paths whose repeated elements are written as a single JSON array. Both this method
    // and rewritePath return this, so calls can be chained.
    public XMLToJSON multipleElements(X3PPath... paths) {    
        Collections.addAll(multiples, paths);
        return this;
    }
    
    public XMLToJSON rewritePath(X3PSelector... selectors) {
        Collections.addAll(rewrites, selectors);
        return this;
    }
    
    private EntityHeadersBuilder mutatePath(EntityHeader location, EntityHeadersBuilder builder) {
        if(location != null) {
            String path = location.value();
            path = mutatePath(path);
            builder.header(location.name(), path);
        }
        return builder;
    }

    static String mutatePath(String path) {
        QueryString existing = QueryString.parse(path);
        // The alt parameter is set to json, so a link followed from the JSON output stays in JSON
        // form.
        QueryString json = existing.replace(ALT, JSON);
        return json.toString();
    }

    /**
     * Returns the active JSON profile. 
     */
    private JSONProfile profile() {
        return profile;
    }

    private EntityHeaders transform(EntityHeaders headers, JSONProfile profile) {
        EntityHeader location = headers.header(HttpHeader.LOCATION);
        EntityHeadersBuilder builder = Entities.headers();
        // Only the Location header is rewritten. The new headers are merged over the originals, so
        // the other headers stay, and Content-Type is set to JSON.
        mutatePath(location, builder);
        builder.header(HttpHeader.CONTENT_TYPE, ContentTypes.JSON);
        return Entities.merge(headers, builder.build());
    }
    
    static String match(String path) {
        QueryString existing = QueryString.parse(path);
        // The value must be exactly "json". For example, /feed?alt=json matches, while
        // /feed?alt=xml and /feed both give null.
        if(JSON.equals(existing.get(ALT))) { 
            return existing.remove(ALT, JSON).toString();
        }
        return null;
    }
    
    private final List<X3PPath> multiples = new ArrayList<X3PPath>();
    private final List<X3PSelector> rewrites = new ArrayList<X3PSelector>();
    private final Profile profile = new Profile();
    private static final String ALT = "alt";
    private static final String JSON = "json";
    
    private final class Profile implements JSONProfile {

        @Override
        public boolean hasMultipleElements(X3PPath path) {
            // The lookup uses equality on X3PPath, so only paths registered through
            // multipleElements count.
            return multiples.contains(path);
        }

        @Override
        public boolean rewriteHref(X3PElement element) {
            return Iterables.select(rewrites, element) != null;
        }
    }

}
