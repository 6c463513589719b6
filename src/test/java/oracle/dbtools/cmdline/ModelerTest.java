/*
 * Starts one server for the class after installing the product schema on service sdw, creating HR
 * and mapping URL pattern hr to it, writing pool hr with the sdw feature, and adding user dev.
 * Each test drives the modeler REST resources under /ords/hr/_sdw/modeler/ as dev through send.
 * The tests share the server and schema, and each adds its own diagram through addDiagram. DEPT
 * and EMP are JSON table models, with EMP referring to DEPT through a foreign key, which the DDL
 * ordering checks rely on.
 */
package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


/**
 * The modeler of SQL Developer Web served from the program's start: the product schema made by the
 * install scripts on the stand-in, the schema HR served by the pool {@code hr} with
 * {@code feature.sdw} on, and a user with the role {@code SQL Developer}.
 */
class ModelerTest {

    @TempDir
    static Path dir;

    static Server server;

    /**
     * Base of every path send builds; the paths passed to send are relative to it.
     */
    static final String MODELER = "/ords/hr/_sdw/modeler/";

    /**
     * ID as primary key, NAME as VARCHAR2 of 40 not null, and a table comment: the DDL checks look
     * for DEPT_PK, NOT NULL and COMMENT ON TABLE from these fields.
     */
    static final String DEPT = "{\"name\":\"DEPT\",\"comment\":\"Departments\",\"columns\":["
            + "{\"name\":\"ID\",\"dataType\":\"NUMBER\",\"length\":10,\"primaryKey\":true},"
            + "{\"name\":\"NAME\",\"dataType\":\"VARCHAR2\",\"length\":40,\"notNull\":true}]}";

    /**
     * SALARY's length 8 and scale 2 become NUMBER (8,2) with the check EMP_SALARY_CK, and DEPT_ID
     * carries the foreign key to DEPT.ID.
     */
    static final String EMP = "{\"name\":\"EMP\",\"columns\":["
            + "{\"name\":\"ID\",\"dataType\":\"NUMBER\",\"length\":10,\"primaryKey\":true},"
            + "{\"name\":\"SALARY\",\"dataType\":\"NUMBER\",\"length\":8,\"scale\":2,\"constraintValue\":\"SALARY > 0\","
            + "\"constraintName\":\"EMP_SALARY_CK\"},{\"name\":\"DEPT_ID\",\"dataType\":\"NUMBER\",\"length\":10}],"
            + "\"foreignKeys\":[{\"columns\":[\"DEPT_ID\"],\"referencedTable\":\"DEPT\",\"referencedColumns\":[\"ID\"]}]}";

    @BeforeAll
    static void serve() throws Exception {
        Program program = new Program(dir);
        program.options.add("-Doracle.jdbc.standin.dir=" + dir.resolve("db"));
        Path conf = dir.resolve("conf");
        program.install(conf, "sdw");
        // The ORDS_SCHEMAS row maps pattern hr to parsing schema HR, and commit makes it visible
        // to the server's connections.
        program.admin("sdw", "create user HR identified by hr",
                "insert into ORDS_METADATA.ORDS_SCHEMAS (PARSING_SCHEMA, PATTERN) values ('HR', 'hr')", "commit");
        // Pool hr connects as HR on the same service sdw, with feature.sdw true so the modeler is
        // served under it.
        Program.settings(conf.resolve("databases/hr/pool.xml"), Map.of("db.hostname", "localhost", "db.port", "1521",
                "db.servicename", "sdw", "db.username", "HR", "db.password", "hr", "feature.sdw", "true"));
        // The password is given twice on stdin, for entry and confirmation, and dev:secret is the
        // credential send uses for every request.
        assertEquals(0, program.run("secret\nsecret\n", "--config", conf.toString(), "user", "dev", "SQL Developer").status());
        server = new Server(program, conf);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close();
    }

    /**
     * A null body is sent as an empty body; headers are name and value pairs passed to the
     * builder's headers, and the call is skipped when none are given.
     */
    static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = server.request(MODELER + path, "dev:secret").method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return server.send(request);
    }

    /** Adds a diagram of the two tables and answers its id. */
    static String addDiagram(String name) throws Exception {
        // The id is taken from the first "id" field of the 201 body, and the Location header must
        // end with /diagrams/ followed by that id.
        HttpResponse<String> added = send("POST", "diagrams", "{\"name\":\"" + name + "\",\"objects\":[" + DEPT + "," + EMP + "]}");
        assertEquals(201, added.statusCode(), added.body());
        Matcher id = Pattern.compile("\"id\":\"(\\w+)\"").matcher(added.body());
        assertTrue(id.find(), added.body());
        assertTrue(added.headers().firstValue("Location").orElse("").endsWith("/diagrams/" + id.group(1)));
        return id.group(1);
    }

    @Test
    void aDiagramIsAddedListedReadChangedAndRemoved() throws Exception {
        String id = addDiagram("HR model");
        assertTrue(send("GET", "diagrams", null).body().contains("\"id\":\"" + id + "\",\"name\":\"HR model\""));
        HttpResponse<String> read = send("GET", "diagrams/" + id, null);
        assertTrue(read.body().contains("\"referencedTable\":\"DEPT\"") && read.body().contains("/diagrams/" + id + "/ddl"), read.body());
        // The Last-Modified of the read is sent back as If-Unmodified-Since, so the PUT is
        // accepted with 204 and replaces the name and objects.
        String modified = read.headers().firstValue("Last-Modified").orElseThrow();
        HttpResponse<String> changed = send("PUT", "diagrams/" + id, "{\"name\":\"HR\",\"objects\":[" + DEPT + "]}",
                "If-Unmodified-Since", modified);
        assertEquals(204, changed.statusCode(), changed.body());
        assertTrue(send("GET", "diagrams/" + id, null).body().contains("\"name\":\"HR\""));
        // After the delete, the diagram answers 404 and its id is gone from the list.
        assertEquals(204, send("DELETE", "diagrams/" + id, null).statusCode());
        assertEquals(404, send("GET", "diagrams/" + id, null).statusCode());
        assertFalse(send("GET", "diagrams", null).body().contains(id));
    }

    @Test
    void aChangeOverAStaleIfUnmodifiedSinceIsAConflictAndChangesNothing() throws Exception {
        String id = addDiagram("kept");
        // A date long before the diagram was created is stale, so the PUT answers 409.
        HttpResponse<String> stale = send("PUT", "diagrams/" + id, "{\"name\":\"lost\"}", "If-Unmodified-Since", "2000-01-01T00:00:00Z");
        assertEquals(409, stale.statusCode(), stale.body());
        // The conflict body is plain text naming the id and the date the client sent.
        assertEquals("Diagram with ID = " + id + " is updated at 2000-01-01T00:00:00Z", stale.body());
        assertTrue(stale.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        // The name is still "kept", so the refused PUT changed nothing; an unknown id answers 404.
        assertTrue(send("GET", "diagrams/" + id, null).body().contains("\"name\":\"kept\""));
        assertEquals(404, send("PUT", "diagrams/NOSUCH", "{\"name\":\"x\"}").statusCode());
    }

    @Test
    void theOperationsOfADiagramAnswerItsDDLReportDrawingAndThumbnail() throws Exception {
        String id = addDiagram("operations");
        String ddl = send("GET", "diagrams/" + id + "/ddl", null).body();
        // DEPT's CREATE TABLE comes before EMP's, as posted; column lengths, scale, not null and
        // the check from constraintValue appear in the column lines.
        assertTrue(ddl.indexOf("CREATE TABLE DEPT") < ddl.indexOf("CREATE TABLE EMP") && ddl.contains("NAME VARCHAR2 (40) NOT NULL")
                && ddl.contains("SALARY NUMBER (8,2)") && ddl.contains("CONSTRAINT EMP_SALARY_CK CHECK ( SALARY > 0 )"), ddl);
        // Primary keys are added as named constraints of table plus _PK, and the foreign key
        // appears after the last PRIMARY KEY, so the referenced key exists first.
        assertTrue(ddl.contains("COMMENT ON TABLE DEPT IS 'Departments'") && ddl.contains("ADD CONSTRAINT DEPT_PK PRIMARY KEY ( ID )")
                && ddl.indexOf("FOREIGN KEY ( DEPT_ID ) \n    REFERENCES DEPT ( ID )") > ddl.lastIndexOf("PRIMARY KEY"), ddl);
        // The report is HTML with a heading per table and a link to its stylesheet, which is
        // served beside it.
        HttpResponse<String> report = send("GET", "diagrams/" + id + "/report", null);
        assertTrue(report.body().contains("<h2>EMP</h2>") && report.body().contains("report.css"), report.body());
        assertTrue(send("GET", "diagrams/" + id + "/report.css", null).body().contains("table"));
        // The drawing is SVG, and the thumbnail test page embeds it by the relative name diagram.
        HttpResponse<String> drawing = send("GET", "diagrams/" + id + "/diagram", null);
        assertTrue(drawing.headers().firstValue("Content-Type").orElse("").startsWith("image/svg+xml") && drawing.body().contains("<line"),
                drawing.body());
        assertTrue(send("GET", "diagrams/" + id + "/thumbnailtest", null).body().contains("<img src=\"diagram\""));
    }

    @Test
    void ddlgenWritesTheDDLOfTheObjectsAndAppliedRunsItOnTheSchemaWhereTheDiagramFindsItsTables() throws Exception {
        // Renaming to DEPT2 keeps the applied table apart from the diagrams' DEPT and makes the
        // key DEPT2_PK.
        String table = DEPT.replace("DEPT", "DEPT2");
        String ddl = send("POST", "metadata/ddlgen", "[" + table + "]").body();
        assertTrue(ddl.startsWith("CREATE TABLE DEPT2") && ddl.contains("DEPT2_PK"), ddl);
        // With apply=true the generated statements run on HR and the answer is JSON holding each
        // statementText with the database's reply.
        HttpResponse<String> applied = send("POST", "metadata/ddlgen?apply=true", "[" + table + "]");
        assertTrue(applied.body().contains("\"statementText\"") && applied.body().contains("Table created."), applied.body());
        HttpResponse<String> added = send("POST", "diagrams", "{\"name\":\"db\",\"objects\":[" + table + "]}");
        // (?s) lets the pattern span line breaks; if nothing matches, the whole body is kept as
        // the id.
        String id = added.body().replaceAll("(?s).*\"id\":\"(\\w+)\".*", "$1");
        // Metadata reads the tables back from schema HR, so this finds DEPT2 only because the
        // apply step above created it.
        String metadata = send("GET", "diagrams/" + id + "/metadata", null).body();
        assertTrue(metadata.contains("\"schema\":\"HR\",\"name\":\"DEPT2\"") && metadata.contains("\"name\":\"NAME\"")
                && metadata.contains("\"primaryKey\":true"), metadata);
        // This DDL is built from what the database holds, so names are qualified with HR.
        String mdddl = send("GET", "diagrams/" + id + "/mdddl", null).body();
        assertTrue(mdddl.startsWith("CREATE TABLE HR.DEPT2") && mdddl.contains("NOT NULL") && mdddl.contains("COMMENT ON TABLE HR.DEPT2"), mdddl);
    }

    @Test
    void aCheckRuleThatIsNoConditionOrEndsItsStatementIsRefusedAndNothingRuns() throws Exception {
        // The column condition "A >" is incomplete and BAD_CK's rule closes the bracket and adds
        // further statements, while the unnamed rule A IN (1, 2) is a valid condition.
        String wrong = "[{\"name\":\"BAD\",\"columns\":[{\"name\":\"A\",\"dataType\":\"NUMBER\",\"constraintValue\":\"A >\"}],"
                + "\"tableCheckConstraints\":[{\"name\":\"BAD_CK\",\"rule\":\"A > 0); drop table DEPT2; --\"},{\"rule\":\"A IN (1, 2)\"}]}]";
        HttpResponse<String> text = send("POST", "metadata/ddlgen", wrong);
        assertEquals(400, text.statusCode());
        // The error names both faulty rules and leaves out the valid one.
        assertTrue(text.body().startsWith("Error in check constraints") && text.body().contains("rule = A >")
                && text.body().contains("name = BAD_CK") && !text.body().contains("A IN"), text.body());
        HttpResponse<String> applied = send("POST", "metadata/ddlgen?apply=true", wrong);
        assertEquals(400, applied.statusCode());
        // With apply the same refusal comes back as JSON items with errorCode -1.
        assertTrue(applied.body().startsWith("{\"items\"") && applied.body().contains("\"errorCode\":-1"), applied.body());
        // The same table without the rules gives DDL, so the refusal comes from the rules alone.
        assertFalse(send("POST", "metadata/ddlgen", "[{\"name\":\"BAD\",\"columns\":[{\"name\":\"A\",\"dataType\":\"NUMBER\"}]}]")
                .body().isEmpty());
    }

    @Test
    void ddlparseMarksTheWrongStatementWithItsLineAndColumn() throws Exception {
        // The JSON array holds two strings; the first carries three statements split by ";" and \n
        // (the Java \\n becomes the JSON escape), giving statementIds 1 to 3, and the second gives
        // 4.
        HttpResponse<String> parsed = send("POST", "metadata/ddlparse", "[\"create table T (ID number primary key, "
                + "N varchar2(10) default 'x' not null);\\nalter table T add constraint T_CK check (ID >);\\ndrop table T\","
                + "\"comment on table T is 'ok'\"]");
        assertEquals(200, parsed.statusCode(), parsed.body());
        String body = parsed.body();
        assertTrue(body.contains("\"statementId\":1,\"statementText\":\"create table T") && body.contains("\"valid\":true"), body);
        assertTrue(body.contains("\"statementId\":2,\"statementText\":\"alter table T add constraint T_CK check (ID >)\","
                + "\"valid\":false,\"errorCode\":-1,\"response\":[\"Syntax error at line 2, column 46 near \\\")\\\"\"],"
                + "\"errorLine\":2,\"errorColumn\":46"), body);
        assertTrue(body.contains("\"statementId\":3,\"statementText\":\"drop table T\",\"valid\":true")
                && body.contains("\"statementId\":4,\"statementText\":\"comment on table T is 'ok'\",\"valid\":true"), body);
        // A body that is not JSON answers 400.
        assertEquals(400, send("POST", "metadata/ddlparse", "not json").statusCode());
    }
}
