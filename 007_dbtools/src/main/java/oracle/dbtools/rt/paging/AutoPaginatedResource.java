/*
 * Wraps a resource request so its SQL sits inside an outer query that numbers rows with
 * row_number() and keeps only rows between the :row_offset and :row_count binds.
 */
package oracle.dbtools.rt.paging;

import oracle.dbtools.common.util.Template;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.resource.generator.ResourceRequestFilterBase;

class AutoPaginatedResource extends ResourceRequestFilterBase {

    AutoPaginatedResource(ResourceRequest target) {
        super(target);
    }

    @Override
    public String content() {
        StringBuilder b = new StringBuilder();
        b.append(AUTO_PAGINATE_PREFIX);
        b.append(target.content());
        b.append(AUTO_PAGINATE_SUFFIX);
        return b.toString();
    }

    private final static String encode(String sqlWithImplicitRowNumber) {
        Template t = new Template(sqlWithImplicitRowNumber);
        return t.encode("rn", "RN___");
    }

    /**
     * Built once when the class loads, with {rn} passed through Template.encode as "RN___"; the
     * target query is aliased q_ and the row numbers follow its columns, ordered by its first
     * column.
     */
    private final static String AUTO_PAGINATE_PREFIX = encode("select * from (\n"+
            "select q_.* , row_number() over (order by 1) {rn} from (\n");
    private final static String AUTO_PAGINATE_SUFFIX = encode("\n"+
            ") q_\n"+
            ") \n"+
            "where {rn} between :row_offset and :row_count");

}
