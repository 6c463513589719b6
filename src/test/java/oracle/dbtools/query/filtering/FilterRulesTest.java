/*
 * Feeds JSON filters to the clause builder over one fixed base query and checks the SQL it
 * produces, the bind values it collects, and the filters it rejects with FilterSyntaxException.
 * The base query becomes a subquery aliased Q_, conditions are joined by AND, and binds are named
 * q_1, q_2 and so on in the order the values appear.
 */
package oracle.dbtools.query.filtering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.query.filtering.impl.ClauseBuilderProvider;
import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;

/**
 * The {@code ?q=} filter of a collection: the conditions, ordering and binds it adds around the
 * resource's query, and the filters it refuses.
 */
class FilterRulesTest {

    private static FilteredSQLQuery filter(String json) throws FilterSyntaxException {
        return ClauseBuilderProvider.INSTANCE.filterQuery("select * from emp", json);
    }

    @Test
    void conditionsAreJoinedAroundTheQueryAndEveryValueIsABind() throws Exception {
        // Trace: dept 10 gives DEPT = :q_1; the two sal operators give two conditions, q_2 and
        // q_3; each $or branch is parenthesised and the branches joined by OR; $null adds IS NULL
        // with no bind; $between with a null lower bound keeps only HIRED <= :q_5; $orderby
        // upper-cases each direction.
        FilteredSQLQuery query = filter("{\"dept\":10,\"sal\":{\"$gt\":1000,\"$lte\":3000},"
                + "\"$or\":[{\"name\":{\"$like\":\"A%\"}},{\"job\":{\"$null\":null}}],\"hired\":{\"$between\":[null,\"2020\"]},"
                + "\"$orderby\":{\"sal\":\"desc\",\"name\":\"ASC\"}}");
        assertEquals("SELECT * FROM (select * from emp\n) Q_ WHERE DEPT = :q_1 AND SAL > :q_2 AND SAL <= :q_3"
                + " AND ((NAME LIKE :q_4) OR (JOB IS NULL)) AND HIRED <= :q_5 ORDER BY SAL DESC, NAME ASC", query.query());
        Map<String, Object> values = new LinkedHashMap<>();
        // Expected binds in order: numbers arrive as BigDecimal and strings unchanged, while the
        // null bound and $null add none.
        for (Object[] value : Arrays.asList(new Object[] { "q_1", new BigDecimal(10) }, new Object[] { "q_2", new BigDecimal(1000) },
                new Object[] { "q_3", new BigDecimal(3000) }, new Object[] { "q_4", "A%" }, new Object[] { "q_5", "2020" })) {
            values.put((String) value[0], value[1]);
        }
        assertEquals(values, query.values());
        // The SCN takes q_1, so the dept value shifts to q_2.
        assertEquals("SELECT * FROM (select * from emp\n) AS OF SCN :q_1 Q_ WHERE DEPT = :q_2",
                filter("{\"$asof\":{\"$scn\":123},\"dept\":10}").query(), "the flashback clause comes before the alias");
    }

    @Test
    void filtersThatAreNoObjectNameNoColumnOrUseAnUnknownOperatorAreRefused() {
        // Refused in turn: malformed JSON, a top-level array, a column name with a space, an
        // unknown operator, an empty operator object, an empty $or, an unknown order direction, a
        // $between with one value, and a $date that cannot be read as a date.
        for (String bad : new String[] { "{bad", "[1]", "{\"a b\":1}", "{\"sal\":{\"$near\":1}}", "{\"sal\":{}}", "{\"$or\":[]}",
                "{\"$orderby\":{\"sal\":\"up\"}}", "{\"sal\":{\"$between\":[1]}}", "{\"hired\":{\"$date\":\"yesterday\"}}" }) {
            assertThrows(FilterSyntaxException.class, () -> filter(bad), bad);
        }
    }
}
