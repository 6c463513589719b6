/*
 * Turns one result row selected with PROJECTION into an ApprovalRequest.Scope by reading its
 * columns in order.
 */
package oracle.dbtools.rt.oauth.jdbc;

import oracle.dbtools.common.query.ColumnIterator;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.oauth.ApprovalRequest;

public class RowToOAuthScope implements Transform<ResultRow, ApprovalRequest.Scope> {

    @Override
    public ApprovalRequest.Scope apply(ResultRow x) {

        ColumnIterator columns = new ColumnIterator(x);
        // The identifier is read first from the shared iterator, and name, label and description
        // then follow in PROJECTION order. Reordering PROJECTION's columns would shift these
        // reads.
        ApprovalRequest.Scope scope = new ApprovalRequest.Scope(JDBCIdentifiers.valueOf(columns));
        scope.name(columns.next(String.class));
        scope.title(columns.next(String.class));
        scope.description(columns.next(String.class));

        return scope;

    }

    /**
     * Uses the same alias s as the scope table mapping. The leading and trailing spaces let it be
     * spliced into SQL text.
     */
    public static final String PROJECTION = " s.security_group_id, s.id, s.name, s.label, s.description ";

}
