/*
 * Pagination description that reports a fixed row limit and always declares item-offset
 * pagination.
 */
package oracle.dbtools.rest.script.model;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

public class SQLPaginationMetadata implements PaginationMetadata {

    private final long limit;

    public SQLPaginationMetadata(long limit) {
        this.limit = limit;
    }

    @Override
    public long limit() {
        return limit;
    }

    @Override
    public PaginationStrategy type() {
        // The strategy is constant; only the limit varies between instances.
        return PaginationStrategy.ITEM_OFFSET;
    }
}
