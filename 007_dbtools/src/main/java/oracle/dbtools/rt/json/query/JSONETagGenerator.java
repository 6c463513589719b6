/*
 * Produces only an ETag header for a query result. It renders the rows to JSON with
 * JSONRepresentation, digests the body bytes, Base64-encodes the digest and returns a body-less
 * entity carrying just that header. It is registered under "header/etag".
 */
package oracle.dbtools.rt.json.query;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.query.QueryGeneratorBase;
import oracle.dbtools.rt.query.ResultRowRepresentation;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.RequestEntity;

/**
 * Resource generator that produces an ETag header from the JSON representation of a query.
 */
@Service(properties = //
@Property(name = "oracle.dbtools.rt.web.ResourceGenerator", value = "header/etag"))
public class JSONETagGenerator extends QueryGeneratorBase implements ResourceGenerator {

    public JSONETagGenerator() {
        super(true);
    }

    /**
     * get the digest of the JSONRepresentation of the query.
     */
    @Override
    protected Entity toRepresentation(RequestEntity request, long pageOffset, Iterator<ResultRow> rows) throws IOException {
        Entity entity = null;
        try {
            // The full JSON document is rendered only so it can be hashed, so rendering the same
            // rows the same way gives the same tag.
            entity = rep.toRepresentation(request, pageOffset, rows);
            return Entities.entity(null, Entities.headers(HttpHeader.ETAG, Base64.byteArrayToBase64(Digests.digest(entity.body()))));
        } finally {
            // The intermediate JSON entity is closed even if reading or digesting its body throws.
            Closeables.close(entity);
        }
    }

    /**
     * Built with the same argument as the representation in JSONQueryGenerator.
     */
    private final ResultRowRepresentation rep = new JSONRepresentation(false);

}
