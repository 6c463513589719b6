/*
 * Renders query results as a JSON feed. Each row is wrapped as a FeedItem whose id comes from the
 * value at index 1. FeedItemTransform maps the items back to result rows, and JSONRepresentation
 * writes the document. Both steps are iterator transforms, so rows are read only as the
 * representation consumes them.
 */
package oracle.dbtools.rt.json.query;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.query.QueryGeneratorBase;
import oracle.dbtools.rt.query.ResultRowRepresentation;
import oracle.dbtools.rt.resource.collection.FeedItem;
import oracle.dbtools.rt.resource.collection.FeedItemTransform;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.web.RequestEntity;

/**
 * Resource generator that transforms query results into a JSON feed.
 * 
 */
@Service(properties = { //
                @Property(name = "oracle.dbtools.rt.web.ResourceGenerator", value = JSONFeedGenerator.JSON_FEED_TYPE), //
                @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorLabel", value = "JSON Feed Query"), //
                @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorDescription", value = "Transform the results of the supplied query into a JSON Feed document"), //
                @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorExample", value = "select * from oe.orders where order_id = :id ") //
        })
public class JSONFeedGenerator extends QueryGeneratorBase implements ResourceGenerator {

    public JSONFeedGenerator() {
        super(true);
    }

    @Override
    protected Entity toRepresentation(RequestEntity request, long pageOffset, Iterator<ResultRow> rows) throws IOException {
        // A lazy view over the rows; nothing is read from the query here.
        Iterator<FeedItem> items = items(rows);
        // The page offset is passed through unchanged. Only the rows are replaced by the
        // transformed feed items.
        return rep.toRepresentation(request, pageOffset, ResultRows.transform(items, FeedItemTransform.INSTANCE));
    }

    /**
     * Wrap each row as a feed item whose id is the value at index 1.
     */
    private Iterator<FeedItem> items(final Iterator<ResultRow> rows) {
        return Iterators.transform(rows, new Transform<ResultRow, FeedItem>() {
            @Override
            public FeedItem apply(final ResultRow row) {
                return new FeedItem() {
                    @Override
                    public String id() {
                        // The id is converted by PrimitiveTypes.string from the value at index 1
                        // each time it is asked for, not stored.
                        return PrimitiveTypes.string(row.get(1));
                    }

                    @Override
                    public ResultRow item() {
                        // The whole row, unchanged, is the item's content.
                        return row;
                    }
                };
            }
        });
    }

    // Same representation argument as the plain query generator, so only the feed wrapping
    // differs.
    private final ResultRowRepresentation rep = new JSONRepresentation(false);

    // Key under which this generator is registered in the @Service properties above.
    public static final String JSON_FEED_TYPE = "json/query;type=feed";
}
