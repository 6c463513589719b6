/*
 * Starts one server for all tests, then checks the services the database tools serve under
 * /ords/hr/_sdw/: the formatter, completion, whoami, autotrace, the chart page and the jet files.
 * Before the server starts, install puts the product schema into the database sdw, and HR is
 * REST-enabled with two tables and one module. Setup runs once in a fixed order. The database and
 * configuration come first, then the global settings and the user dev, and serve starts only after
 * that, since it reads them when it starts.
 */
package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SQL Developer Web services through {@code serve}: the product schema made by the install
 * scripts on the stand-in, the schema HR REST-enabled with a table and a chart module, served by
 * the pool {@code hr} with the database tools' settings on, to a user of the role they ask for.
 */
class SDWServicesTest {

    /**
     * Static because BeforeAll and AfterAll are static, so the folder, database and server are
     * shared by every test in the class.
     */
    @TempDir
    static Path dir;

    static Server server;

    @BeforeAll
    static void serve() throws Exception {
        Program program = new Program(dir);
        program.options.add("-Doracle.jdbc.standin.dir=" + dir.resolve("db"));
        Path conf = dir.resolve("conf");
        program.install(conf, "sdw");
        // The ORDS_SCHEMAS row with pattern hr maps the path segment hr to schema HR. The module
        // row takes SCHEMA_ID 1 to belong to that schema, and its name ends in salaries, the name
        // the chart test asks for.
        program.admin("sdw", "create user HR identified by hr",
                "create table HR.EMPLOYEES (EMPLOYEE_ID number, EMAIL varchar2(40), SALARY number)",
                "create table HR.DEPARTMENTS (DEPARTMENT_ID number, DEPARTMENT_NAME varchar2(40))",
                "insert into ORDS_METADATA.ORDS_SCHEMAS (ID, PARSING_SCHEMA, PATTERN) values (1, 'HR', 'hr')",
                "insert into ORDS_METADATA.ORDS_MODULES (SCHEMA_ID, NAME, URI_PREFIX) values (1, 'com.oracle.dbtools.chart.salaries', '/chart/')",
                "commit");
        // The pool hr connects as HR to the same database sdw that install and admin worked on.
        Program.settings(conf.resolve("databases/hr/pool.xml"), Map.of("db.hostname", "localhost", "db.port", "1521", "db.servicename", "sdw",
                "db.username", "HR", "db.password", "hr"));
        // the database tools' settings, which their handlers take from the global settings
        Program.settings(conf.resolve("global/settings.xml"), Map.of("feature.sdw", "true", "restEnabledSql.active", "true",
                "database.api.enabled", "true"));
        // Creates the user dev with password secret, given twice on standard input, and the role
        // last on the command line. Status 0 means the command succeeded.
        assertEquals(0, program.run("secret\nsecret\n", "--config", conf.toString(), "user", "dev", "SQL Developer").status());
        server = new Server(program, conf);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close();
    }

    /**
     * Every service is posted with content type application/sql, even the JSON bodies sent to
     * insight, and with the credentials of dev.
     */
    static HttpResponse<String> post(String service, String body) throws Exception {
        HttpRequest.Builder request = server.request("/ords/hr/_sdw/_services/" + service, "dev:secret");
        return server.send(request.header("Content-Type", "application/sql").POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    @Test
    void formatterLaysTheSqlOutClauseByClause() throws Exception {
        HttpResponse<String> response = post("formatter/", "select employee_id, email from employees where salary > 10");
        assertEquals(200, response.statusCode(), response.body());
        // Keywords and names come out in upper case. Each clause keyword sits on its own line, and
        // each item under it is indented by four spaces.
        assertEquals("SELECT\n    EMPLOYEE_ID,\n    EMAIL\nFROM\n    EMPLOYEES\nWHERE\n    SALARY > 10", response.body());
    }

    @Test
    void insightCompletesFromTheSchemasOwnTables() throws Exception {
        // position is a character offset into input. 17 is the end of select * from EMP, so EMP is
        // the prefix and EMPLOYEES is the only table that starts with it.
        HttpResponse<String> tables = post("insight/", "{\"input\":\"select * from EMP\",\"position\":17}");
        assertEquals(200, tables.statusCode(), tables.body());
        assertEquals("{\"items\":[{\"keyword\":\"EMPLOYEES\",\"type\":\"TABLE\"}]}", tables.body());
        // Offset 11 falls just after e.SA. The alias e resolves to employees, whose only column
        // starting with SA is SALARY.
        HttpResponse<String> columns = post("insight/", "{\"input\":\"select e.SA from employees e\",\"position\":11}");
        assertEquals("{\"items\":[{\"keyword\":\"SALARY\",\"type\":\"COLUMN\"}]}", columns.body());
        // A body without position is refused with 400 rather than completed at some default
        // offset.
        assertEquals(400, post("insight/", "{\"input\":\"select\"}").statusCode(), "no position");
    }

    @Test
    void formattingBreaksJoinsConditionsAndStatementsAndKeepsStringsAndComments() throws Exception {
        String sql = "select d.department_name, count(*) from departments d left outer join employees e on e.department_id = d.department_id"
                + " where e.salary between 1 and 2 and e.email like 'x''s%' -- mail\norder by 2 desc; delete from employees where salary<>0";
        // LEFT OUTER JOIN and ON each get their own line, and AND starts a new indented line,
        // while BETWEEN keeps its own AND inline. The string 'x''s%' and the line comment are kept
        // as written, and <> gets spaces around it. A semicolon ends a statement and is followed
        // by a blank line.
        assertEquals("SELECT\n    D.DEPARTMENT_NAME,\n    COUNT(*)\nFROM\n    DEPARTMENTS D\nLEFT OUTER JOIN\n    EMPLOYEES E\nON\n"
                + "    E.DEPARTMENT_ID = D.DEPARTMENT_ID\nWHERE\n    E.SALARY BETWEEN 1 AND 2\n    AND E.EMAIL LIKE 'x''s%' -- mail\n"
                + "ORDER BY\n    2 DESC;\n\nDELETE FROM\n    EMPLOYEES\nWHERE\n    SALARY <> 0", post("formatter/", sql).body());
    }

    @Test
    void completionOffersTheStatementsColumnsThenKeywordsAtMostTenAndTablesAfterAFromList() throws Exception {
        // Offset 7 is between the two spaces, in an empty select list. The columns of employees
        // come first in table order, then keywords, ten items in all. Splitting on "keyword"
        // yields one more piece than there are matches, hence the minus one.
        String columns = post("insight/", "{\"input\":\"select  from employees\",\"position\":7}").body();
        assertTrue(columns.startsWith("{\"items\":[{\"keyword\":\"EMPLOYEE_ID\",\"type\":\"COLUMN\"},{\"keyword\":\"EMAIL\","), columns);
        assertEquals(10, columns.split("\"keyword\"").length - 1, columns);
        assertTrue(columns.contains("{\"keyword\":\"ADD\",\"type\":\"KEYWORD\"}"), columns);
        // Offset 27 is the end of the input, after the comma of a from list with no prefix typed.
        // Every table of HR is offered, in alphabetical order.
        String tables = post("insight/", "{\"input\":\"select * from employees e, \",\"position\":27}").body();
        assertEquals("{\"items\":[{\"keyword\":\"DEPARTMENTS\",\"type\":\"TABLE\"},{\"keyword\":\"EMPLOYEES\",\"type\":\"TABLE\"}]}", tables);
    }

    @Test
    void whoamiRunsToTheInstalledVersionFunctionTheStandInLacks() throws Exception {
        HttpResponse<String> response = server.get("/ords/hr/_sdw/_services/whoami/", "dev:secret");
        // whoami calls ORDS_ADMIN.INSTALLED_VERSION, which this database lacks. The answer is a
        // 500, and the server's standard error names the function.
        assertEquals(500, response.statusCode(), response.body());
        assertTrue(server.log().contains("ORDS_ADMIN.INSTALLED_VERSION"), server.log());
    }

    @Test
    void autotraceRunsToTheStatisticsViewsTheStandInLacks() throws Exception {
        HttpResponse<String> response = post("autotrace/", "select * from employees");
        assertEquals(200, response.statusCode(), response.body());
        // autotrace still answers 200. It reports the failure to read statistics under errors and
        // gives an empty items list.
        assertTrue(response.body().contains("\"errors\"") && response.body().contains("\"items\":[]"), response.body());
    }

    @Test
    void chartPageCarriesTheChartModulesMetaTags() throws Exception {
        // The name salaries finds the chart module made in setup, and its title goes into the
        // page's meta tags. An unknown name still gets the page, only without og:title.
        HttpResponse<String> chart = server.get("/ords/hr/_sdw/charts/?name=salaries", "dev:secret");
        assertEquals(200, chart.statusCode(), chart.body());
        assertTrue(chart.body().contains("content=\"Database Actions Chart - salaries\""), chart.body());
        HttpResponse<String> none = server.get("/ords/hr/_sdw/charts/?name=nosuch", "dev:secret");
        assertTrue(none.statusCode() == 200 && !none.body().contains("og:title"), none.body());
    }

    @Test
    void jetServesItsIndexAndNotAnUnknownFile() throws Exception {
        // The jet files need no credentials. Its index answers and an unknown file gets 404.
        assertEquals(200, server.get("/ords/hr/jet/", null).statusCode());
        assertEquals(404, server.get("/ords/hr/jet/nosuch.js", null).statusCode());
    }
}
