package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

/**
 * A resource handler defined in the database and chosen for a request: the module it belongs to,
 * its template's pattern, its method, source type and source.
 */
public final class JDBCChosenResource {

    /**
     * A Number because the dispatcher reads ids as BigDecimal; equality between two ids follows
     * the runtime class, and BigDecimal counts scale.
     */
    private final Number moduleId;
    private final Number id;
    private final String method;
    private final String sourceType;
    private final String source;
    private final RoutePattern pattern;
    /**
     * The dispatcher always sets this, and JDBCDispatchMetaData.Builder.handler calls
     * pagination().type() without a null check.
     */
    private final PaginationMetadata pagination;
    /**
     * Handlers read by JDBCResourceDispatcher always carry false.
     */
    private final boolean editable;

    public JDBCChosenResource(Number moduleId, Number id, String method, String sourceType, String source,
            RoutePattern pattern, PaginationMetadata pagination, boolean editable) {
        this.moduleId = moduleId;
        this.id = id;
        this.method = method;
        this.sourceType = sourceType;
        this.source = source;
        this.pattern = pattern;
        this.pagination = pagination;
        this.editable = editable;
    }

    public boolean editable() {
        return editable;
    }

    /**
     * @return the id of the handler
     */
    public Number id() {
        return id;
    }

    public String method() {
        return method;
    }

    /**
     * @return the id of the module (or enabled object) the handler belongs to
     */
    public Number moduleId() {
        return moduleId;
    }

    public PaginationMetadata pagination() {
        return pagination;
    }

    public RoutePattern pattern() {
        return pattern;
    }

    public String source() {
        return source;
    }

    /**
     * @return the first line of the source, trimmed, or null when there is no source
     */
    public String sourceHead() {
        if (source == null) {
            return null;
        }
        // Trimming first means leading blank lines never give an empty head. Example: "\n  select
        // 1\r\n from dual" trims to "select 1\r\n from dual", and the head is "select 1", with the
        // '\r' removed by the second trim.
        String head = source.trim();
        int end = head.indexOf('\n');
        return end == -1 ? head : head.substring(0, end).trim();
    }

    public String sourceType() {
        return sourceType;
    }

    @Override
    public String toString() {
        // Only identifying fields are printed; the source, pagination and editable are left out.
        return "JDBCChosenResource [moduleId=" + moduleId + ", id=" + id + ", method=" + method + ", sourceType="
                + sourceType + ", pattern=" + pattern + "]";
    }
}
