/*
 * Runs JDBCAnalyzer on a small star schema and reads its choices from the analytic view JSON that
 * OavCreator writes. The schema is SALES with the candidate dimensions PRODUCTS, CUSTOMERS and
 * REGIONS. schema creates the HR user and its tables once, all tests share the hr connection, and
 * close ends it and clears the driver's folder property. model runs one analysis per call; values
 * flattens a JSON list so that a whole list is compared in one assertion.
 */
package oracle.analysis.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.analysis.relational.OavCreator;
import oracle.jdbc.OracleDriver;
import oracle.schema.analysis.util.JDBCString;

/**
 * The analysis's choice of fact, dimensions, joins and measures on a small star schema in the
 * stand-in database, read from the analytic view model it writes.
 */
class JDBCAnalyzerTest {

    @TempDir
    static Path dir;

    static Connection hr;

    @BeforeAll
    static void schema() throws Exception {
        // Set before the first connection is opened so that the driver sees it.
        System.setProperty(OracleDriver.FOLDER, dir.toString());
        try (Connection admin = DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/star", "SYS", "syspw");
                Statement stmt = admin.createStatement()) {
            // HR must exist before the connection below can sign in as it; the SYS connection is
            // closed straight after.
            stmt.execute("create user HR identified by hr");
        }
        hr = DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/star", "HR", "hr");
        try (Statement stmt = hr.createStatement()) {
            stmt.execute("create table PRODUCTS (ID number(10) primary key, NAME varchar2(30))");
            // no key constraint: its key is the column whose values are distinct and never null
            stmt.execute("create table CUSTOMERS (CITY varchar2(20), CUSTOMER_KEY number(10), NOTE varchar2(9))");
            // REGIONS has a key, but its codes X and Y never appear in SALES.REGION, so it gets no
            // join and REGION makes a hierarchy of its own.
            stmt.execute("create table REGIONS (CODE varchar2(5) primary key, LABEL varchar2(20))");
            stmt.execute("create table SALES (PRODUCT_ID number(10) references PRODUCTS(ID), CUST number(10), "
                    + "REGION varchar2(10), AMOUNT number(10,2), QUANTITY number(5))");
            stmt.execute("insert into PRODUCTS values (1, 'Pen'), (2, 'Desk'), (3, 'Lamp')");
            // CITY repeats and NOTE holds a null, which leaves CUSTOMER_KEY, 101 to 104, as the
            // only candidate key; SALES.CUST holds 101 to 105.
            stmt.execute("insert into CUSTOMERS values ('Oslo', 101, null), ('Rome', 102, 'a'), ('Oslo', 103, 'b'), ('Rome', 104, 'c')");
            stmt.execute("insert into REGIONS values ('X', 'Nowhere'), ('Y', 'Elsewhere')");
            // four of the five customers are known: 80 % of the fact's values are keys
            stmt.execute("insert into SALES values (1, 101, 'North', 10.5, 2), (2, 102, 'South', 200, 1), "
                    + "(3, 103, 'North', 35, 3), (1, 104, 'East', 7.25, 1), (2, 105, 'South', 190, 2)");
        }
    }

    @AfterAll
    static void close() throws Exception {
        hr.close();
        System.clearProperty(OracleDriver.FOLDER);
    }

    static JsonNode model(String fact, String dimensions, float accuracy) throws Exception {
        JDBCAnalyzerConfig config = new JDBCAnalyzerConfig();
        config.setAccuracy(accuracy);
        // "".split(",") gives one empty name rather than none, so the empty list is caught first.
        JDBCAnalyzer analyzer = new JDBCAnalyzer(hr, fact, dimensions.isEmpty() ? new String[0] : dimensions.split(","), "AV", config);
        analyzer.analyze();
        // analyze must run before OavCreator reads the analyzer; the name AV prefixes the view,
        // giving AV_SALES.
        return new ObjectMapper().readTree(new OavCreator(analyzer).getJson("AV", "caption", "description", "code"));
    }

    /**
     * Joins the text of the named fields of each item with '=' and keeps the items' order: a join
     * with PRODUCT_ID, HR.PRODUCTS and ID gives "PRODUCT_ID=HR.PRODUCTS=ID".
     */
    static List<String> values(JsonNode list, String... path) {
        List<String> values = new ArrayList<>();
        for (JsonNode item : list) {
            StringBuilder value = new StringBuilder();
            for (String field : path) {
                value.append(value.length() > 0 ? "=" : "").append(item.get(field).asText());
            }
            values.add(value.toString());
        }
        return values;
    }

    @Test
    void joinsFactColumnsToDimensionKeysAndMakesTheOtherNumbersMeasures() throws Exception {
        // CUST matches 4 of its 5 values, 0.8, which reaches 0.75, so CUSTOMERS joins; the fact
        // named in lower case still finds SALES.
        JsonNode model = model("sales", "PRODUCTS,CUSTOMERS,REGIONS", 0.75f);
        JsonNode view = model.get("analyticViews");
        assertEquals("AV_SALES", view.get("analyticViewName").asText());
        // PRODUCTS by its foreign key, CUSTOMERS by its values; REGIONS' keys are not in the fact
        assertEquals(List.of("PRODUCT_ID=HR.PRODUCTS=ID", "CUST=HR.CUSTOMERS=CUSTOMER_KEY"),
                values(view.get("joins"), "factKeyColumn", "hierarchySource", "hierarchyKeyColumn"));
        assertEquals(List.of("AMOUNT", "QUANTITY"), values(view.get("measures"), "measureName"));
        // REGION, a text column with no matching dimension, becomes a hierarchy of the fact
        // itself.
        assertEquals(List.of("PRODUCTS", "CUSTOMERS", "REGION_IN_SALES_HIER"), values(view.get("hierarchies"), "hierName"));
        assertEquals(List.of("SALES", "PRODUCTS", "CUSTOMERS"), values(model.get("sources"), "source"));
    }

    @Test
    void accuracyDecidesWhetherValuesMakeAJoinOrAMeasure() throws Exception {
        // At 0.85 the 0.8 of CUST falls short and PRODUCTS is not offered, so nothing joins and
        // every number column, keys included, is a measure.
        JsonNode view = model("SALES", "CUSTOMERS", 0.85f).get("analyticViews");
        assertEquals(List.of(), values(view.get("joins"), "factKeyColumn"));
        assertEquals(List.of("PRODUCT_ID", "CUST", "AMOUNT", "QUANTITY"), values(view.get("measures"), "measureName"));
    }

    @Test
    void aTableWithoutMeasuresIsNoFact() {
        // REGIONS holds only text columns, so no measure is found; the int 1 is widened to the
        // float accuracy.
        Exception noFact = org.junit.jupiter.api.Assertions.assertThrows(Exception.class, () -> model("REGIONS", "", 1));
        assertEquals("No Fact tables found - can not create JSON", noFact.getMessage());
    }

    @Test
    void aMySQLURLNamesItsPassword() {
        String url = "jdbc:mysql://dbhost:3306/sales?user=demo&password=secret";
        // The null parts are left out of the built URL, and the user and password go into its
        // query string.
        assertEquals(url, new JDBCString("dbhost", "demo", "secret", null, null, null, "sales", 3306).getMysqlJDBCURL());
        // Parsing that URL recovers the password, and getJDBCURL rebuilds it unchanged.
        JDBCString parsed = new JDBCString(url);
        assertEquals("secret", parsed.getPass());
        assertEquals(url, parsed.getJDBCURL());
    }
}
