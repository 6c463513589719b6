/*
 * Tests that SQL text and JSON request bodies become a script whose first request carries the
 * statements, paging and binds. Both recognizers get one SQLDependencies whose map-backed
 * Configuration sets jdbc.maxRows to 500, and that is the limit a request gets when the body names
 * none. The helper request() reads the first request of the script's first element, and json()
 * runs a JSON body through JSONRecognizer and then through that helper. The last test checks
 * BindUtil's renaming of positional markers.
 */
package oracle.dbtools.restsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.rest.script.InputRecognitionException;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.restsql.input.JSONRecognizer;
import oracle.dbtools.restsql.input.TextRecognizer;
import oracle.dbtools.restsql.util.BindUtil;

/**
 * How a REST-enabled SQL request body becomes a script: SQL text, JSON with paging and binds.
 */
class RequestRecognitionTest {

    /**
     * Backs the Configuration below; 500 is the limit that the tests at 59 and 71 expect when the
     * body gives no limit.
     */
    private static final Map<String, String> SETTINGS = Map.of("jdbc.maxRows", "500");

    /**
     * Only the Configuration and a JSONObjectsProvider are supplied; every other argument is null.
     */
    private static final SQLDependencies DEPS = new SQLDependencies(null, null, null, null, null, null, null, null,
            new Configuration() {
                @Override
                public String get(String name) {
                    // Map.get returns null for any name other than jdbc.maxRows.
                    return SETTINGS.get(name);
                }

                @Override
                public Iterable<String> propertyNames() {
                    return SETTINGS.keySet();
                }
            }, new JSONObjectsProvider(), null, null, null, null);

    /**
     * Takes the first element of the script, then the first request inside it; Iterator.next
     * throws NoSuchElementException if either is empty.
     */
    private static SQLRequest request(Script script) {
        return script.iterator().next().iterator().next();
    }

    private static SQLRequest json(String body) throws InputRecognitionException {
        // The third argument is null here; the test at 72 passes a fourth argument, true, and then
        // expects a limit of -1.
        return request(new JSONRecognizer(new StringReader(body), DEPS, null).getScript());
    }

    @Test
    void sqlTextIsOneRequestWithTheConfiguredLimitAndAnEmptyBodyIsRefused() throws Exception {
        // The two statements come back as one SQL string that is the whole text with a newline
        // appended.
        SQLRequest request = request(new TextRecognizer(new BufferedReader(new StringReader("select 1 from dual;\nselect 2 from dual;")), DEPS).getScript());
        assertEquals(List.of("select 1 from dual;\nselect 2 from dual;\n"), request.getSQLs());
        assertEquals(500L, request.getLimit().longValue());
        // Text gives no offset, so the request starts at 0.
        assertEquals(0L, request.getOffset().longValue());
        // A body of only whitespace is refused.
        assertThrows(InputRecognitionException.class, () -> new TextRecognizer(new BufferedReader(new StringReader(" \n")), DEPS).getScript());
    }

    @Test
    void jsonGivesTheStatementsAndPagingAndAnArrayOfStatementsIsABatch() throws Exception {
        SQLRequest request = json("{\"statementText\":\"select * from t\",\"offset\":10,\"limit\":25}");
        assertEquals(List.of("select * from t"), request.getSQLs());
        assertEquals(SQLRequest.RequestType.INDIVIDUAL, request.getRequestType());
        assertEquals(25L, request.getLimit().longValue());
        assertEquals(10L, request.getOffset().longValue());
        // No limit in the JSON, so the configured 500 applies.
        assertEquals(500L, json("{\"statementText\":\"select 1 from dual\"}").getLimit().longValue());
        assertEquals(-1L, request(new JSONRecognizer(new StringReader("{\"statementText\":\"select 1 from dual\"}"), DEPS, null, true)
                .getScript()).getLimit().longValue(), "no maximum when asked to ignore it");
        // An array of statement texts becomes one BATCH request that holds both texts.
        SQLRequest batch = json("{\"statementText\":[\"insert into t values (1)\",\"insert into t values (2)\"]}");
        assertEquals(SQLRequest.RequestType.BATCH, batch.getRequestType());
        assertEquals(2, batch.getSQLs().size());
        // An object without statementText is refused, and so is a top-level JSON array.
        assertThrows(InputRecognitionException.class, () -> json("{\"limit\":1}"));
        assertThrows(InputRecognitionException.class, () -> json("[\"select 1 from dual\"]"));
    }

    @Test
    void bindsTakeTheirTypeModeAndValuesAndPositionalMarkersAreNamedByIndex() throws Exception {
        // Three binds: named with an explicit type, positional at index 2 with mode inout, and a
        // batch of three numbers.
        List<SQLBind> binds = json("{\"statementText\":\"insert into t values (:id, ?)\",\"binds\":["
                + "{\"name\":\"id\",\"data_type\":\"NUMBER\",\"value\":7},"
                + "{\"index\":2,\"value\":\"seven\",\"mode\":\"inout\"},"
                + "{\"name\":\"n\",\"batch\":true,\"value\":[1,2,3]}]}").getBinds();
        assertEquals("id", binds.get(0).getName());
        assertEquals("NUMBER", binds.get(0).getDataType().getBaseDataTypeString());
        assertEquals(SQLBind.BindMode.IN, binds.get(0).getMode());
        assertEquals(7, ((Number) binds.get(0).getInDataValues().get(0).getTypedValue()).intValue());
        // The bind given only index 2 is named adhocbind2.
        assertEquals("adhocbind2", binds.get(1).getName(), "an unnamed bind is named by its index");
        // With no data_type, a string value yields VARCHAR2.
        assertEquals("VARCHAR2", binds.get(1).getDataType().getBaseDataTypeString(), "the type of a text value");
        assertEquals(SQLBind.BindMode.INOUT, binds.get(1).getMode());
        assertEquals(SQLBind.BindProcess.BATCH, binds.get(2).getBindProcess());
        // The batch's type comes from its number values, and each of the three values is kept.
        assertEquals("NUMBER", binds.get(2).getDataType().getBaseDataTypeString(), "the type of the batch's values");
        assertEquals(3, binds.get(2).getInDataValues().size());
        // An unknown data_type and an unknown mode are both refused.
        assertThrows(InputRecognitionException.class, () -> json("{\"statementText\":\"x\",\"binds\":[{\"name\":\"a\",\"data_type\":\"NOSUCH\",\"value\":1}]}"));
        assertThrows(InputRecognitionException.class, () -> json("{\"statementText\":\"x\",\"binds\":[{\"name\":\"a\",\"mode\":\"sideways\",\"value\":1}]}"));

        // Only the two markers outside quotes and comments are renamed, numbered in order as
        // adhocbind1 and adhocbind2; the quoted '?' and the one after -- stay as they are.
        assertEquals("select :adhocbind1, '?' from t where a = :adhocbind2 -- ?\n",
                BindUtil.changeBindByIndexToBindByName("select ?, '?' from t where a = ? -- ?\n"));
    }

    @Test
    void aBindHasAValueOnlyWhenTheRequestGivesOne() throws Exception {
        List<SQLBind> binds = json("{\"statementText\":\"select :a, :b from dual\",\"binds\":["
                + "{\"name\":\"a\",\"value\":1},{\"name\":\"b\",\"data_type\":\"NUMBER\",\"mode\":\"out\"}]}").getBinds();
        // Bind a gives a value; bind b is out with no value, so hasValue is false.
        assertTrue(binds.get(0).hasValue());
        assertFalse(binds.get(1).hasValue());
    }
}
