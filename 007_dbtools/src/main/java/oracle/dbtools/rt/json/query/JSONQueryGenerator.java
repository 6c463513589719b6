/*
 * Renders query result rows straight to a JSON document through JSONRepresentation, with no
 * per-row transform. It is registered as "json/query". Its constructor passes the same flag to
 * QueryGeneratorBase as the feed and ETag generators.
 */
package oracle.dbtools.rt.json.query;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.query.QueryGeneratorBase;
import oracle.dbtools.rt.query.ResultRowRepresentation;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.web.RequestEntity;

/**
 * Resource generator that transforms query results into a JSON document.
 */
@Service(properties = { //
        @Property(name = "oracle.dbtools.rt.web.ResourceGenerator", value = JSONQueryGenerator.JSON_QUERY_TYPE), //
        @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorLabel", value = "Query"), //
        @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorDescription", value = "Transform the results of the supplied query into a JSON document"), //
        @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorExample", value = "select * from oe.orders") //
})
public class JSONQueryGenerator extends QueryGeneratorBase implements ResourceGenerator {

    public JSONQueryGenerator() {
        super(true);
    }

    @Override
    protected Entity toRepresentation(RequestEntity request, long pageOffset, Iterator<ResultRow> rows) throws IOException {
        // Rows and page offset go to the representation unchanged.
        return rep.toRepresentation(request, pageOffset, rows);
    }

    // One representation instance, created with each generator instance and used for every call to
    // toRepresentation.
    private final ResultRowRepresentation rep = new JSONRepresentation(false);

    // Key under which this generator is registered in the @Service properties above.
    public static final String JSON_QUERY_TYPE = "json/query";

}
