/*
 * Streams a paged query result as a legacy JSON collection: an object with an items array of row
 * objects, followed by first, next and prev link properties. PaginationState decides which rows
 * are shown, when to stop and which links exist, and writeLinks leaves out null links. Subclasses
 * can change column handling by overriding fieldMetadata. SQLExceptions are converted by
 * ResourceGeneratorErrors and thrown.
 */
package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.http.errors.ServletResponseException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.rest.resource.ResourceIdentifiers;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;

@Provides
public class LegacyQueryResource {
    private final ResourceIdentifiers ids;
    private final JSONStreams json;
    private final Log log;
    private final LegacyResultSets resultSets;

    @Inject
    LegacyQueryResource(Log log,
            JSONStreams json,
            ResourceIdentifiers ids,
            LegacyResultSets resultSets) {
        this.log = log;
        this.json = json;
        this.ids = ids;
        this.resultSets = resultSets;
    }

    public void generate(HttpServletRequest request,
            HttpServletResponse response,
            ResultSet rs,
            final PaginationState state) 
                throws IOException, ServletResponseException {
        try {
            UriRequest uri = UriRequest.uriRequest(request);
            FieldMetadata fields = fieldMetadata(rs);
            ResourceHyperlinks hyperlinks = new ResourceHyperlinks(uri, ids, fields);
            response.setContentType(ContentTypes.JSON.mediaType());
            Appendable out = response.getWriter();
            JSONWriter json = this.json.jsonWriter(out);
            json.startObject();
            json.propertyName("items");
            json.startArray();
            LegacyJSONWriter writer = new LegacyJSONWriter(log, json, uri, resultSets);
	        // position starts at the page offset and grows only when a row is shown; for example,
	        // offset 25 with three rows shown gives position 28 for the next showItem check.
	        long position = state.offset();
            while (rs.next() && !state.finished()) {
                if (state.showItem(position)) {
                    // The self link is computed from the current row before writeItem reads its
                    // columns.
                    String itemSelfLink = hyperlinks.itemSelfLink(rs);
                    writer.writeItem(rs, fields.ignored(), itemSelfLink);
                    position = position + 1L;
                }
            }
            json.endArray();
            String next = state.next();
            String previous = state.previous();
            String first = state.first();
            // Written after the array closes, so the links are properties of the outer object next
            // to items.
            writer.writeLinks("first", first,
                    "next", next,
                    "prev", previous);
            json.endObject();
        } catch (SQLException e) {
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }

    /**
     * Uses empty first-column and ignored sets by default; LegacyFeedResource overrides this.
     */
    protected FieldMetadata fieldMetadata(ResultSet rs) throws SQLException{
        return new FieldMetadata(Collections.<Integer>emptySet(),
                Collections.<String>emptySet(),
                rs);
    }
}
