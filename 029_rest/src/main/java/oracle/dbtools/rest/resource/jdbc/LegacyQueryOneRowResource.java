/*
 * Renders one query row as a single legacy JSON object. generate advances the cursor once and
 * throws JDBCItemDoesNotExistException when there is no row. Otherwise it builds field metadata
 * with no first or ignored columns, derives the item's self link from the current row and writes
 * only that row through LegacyJSONWriter. Any SQLException is converted by ResourceGeneratorErrors
 * and thrown.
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
import oracle.dbtools.rest.resource.ResourceIdentifiers;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;

@Provides
public class LegacyQueryOneRowResource {
    private final ResourceIdentifiers ids;
    private final JSONStreams json;
    private final Log log;
    private final LegacyResultSets resultSets;

    @Inject
    LegacyQueryOneRowResource(Log log,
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
            ResultSet rs) 
                throws IOException, ServletResponseException {
        try {
            // The cursor must sit on the first row before itemSelfLink and writeItem read from it;
            // rows after the first are never read.
            boolean hasNext = rs.next();
            if (!hasNext) {
                throw new JDBCItemDoesNotExistException();
            }
            UriRequest uri = UriRequest.uriRequest(request);
            FieldMetadata fields = fieldMetadata(rs);
            ResourceHyperlinks hyperlinks = new ResourceHyperlinks(uri, ids, fields);
            String self = hyperlinks.itemSelfLink(rs);
            // The content type is set before getWriter because the servlet API applies a character
            // encoding from the content type only when it is set before the writer is obtained.
            response.setContentType(ContentTypes.JSON.mediaType());
            Appendable out = response.getWriter();
            JSONWriter json = this.json.jsonWriter(out);
            LegacyJSONWriter writer = new LegacyJSONWriter(log, json, uri, resultSets);
            writer.writeItem(rs, fields.ignored(), self);
        } catch (SQLException e) {
            // handle returns the exception to throw, and it is thrown here.
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }
    
    private FieldMetadata fieldMetadata(ResultSet rs) throws SQLException{
        return new FieldMetadata(Collections.<Integer>emptySet(), 
                Collections.<String>emptySet(), 
                rs);
    }

}
