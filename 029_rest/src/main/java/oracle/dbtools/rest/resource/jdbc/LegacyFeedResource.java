/*
 * Feed-query variant of the legacy query resource: it reuses the legacy query output unchanged but
 * rebuilds the field metadata so that column 1 is passed as the FieldMetadata constructor's first
 * set.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.ResourceIdentifiers;

@Provides(LegacyFeedResource.class)
public class LegacyFeedResource extends LegacyQueryResource {

    @Inject
    LegacyFeedResource(Log log, JSONStreams json, ResourceIdentifiers ids, LegacyResultSets resultSets) {
        super(log, json, ids, resultSets);
    }

    @Override
    protected FieldMetadata fieldMetadata(ResultSet rs) throws SQLException {
        // Takes the base metadata only to keep its ignored column names, then swaps in the
        // first-column set.
        FieldMetadata fields = super.fieldMetadata(rs);
        return new FieldMetadata(FIRST_COLUMN, fields.ignored(), rs);
    }
    
    // column #1 from a feed query represents the ID
    private static final Set<Integer> FIRST_COLUMN = Immutables.<Integer>sets().builder()
            .add(Iterables.<Integer>iterable(1)).build();
}
