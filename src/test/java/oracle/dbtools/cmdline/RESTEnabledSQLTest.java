/*
 * Installs the product schema once in a database under the temporary folder, REST-enables HR,
 * writes two pools and starts one server shared by every test. The tests then post SQL scripts and
 * JSON requests to the REST-enabled SQL endpoint and check the JSON answers. The install runs
 * in-process through the JDBC driver while the folder system property is set. The property is
 * cleared afterwards, so the child process gets the folder only from its own -D option. The server
 * is closed once all tests are done.
 */
package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.reflect.ClassLoaderResourcesProvider;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.installer.Runner;
import oracle.dbtools.installer.ScriptXML;
import oracle.jdbc.OracleDriver;

/**
 * REST-enabled SQL served from the program's start: the product schema made by the install
 * scripts on the stand-in, the schema HR REST-enabled and served by the pool {@code hr} (its path
 * {@code /ords/hr/}) with REST-enabled SQL on, and by the pool {@code off} without the setting.
 */
class RESTEnabledSQLTest {

    @TempDir
    static Path dir;

    static Server server;

    @BeforeAll
    static void serve() throws Exception {
        // The in-process driver picks its database folder from this property. It must name the
        // same folder as the child's -D option so that both see the installed schema.
        System.setProperty(OracleDriver.FOLDER, dir.resolve("db").toString());
        try (Connection admin = DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/rest", "SYS", "admin");
                OutputStream log = new BufferedOutputStream(new ByteArrayOutputStream())) {
            // Runs the core install scripts as SYS. The script log goes to an in-memory stream and
            // is not read.
            Runner.executeScripts(new ClassLoaderResourcesProvider(), admin, ScriptXML.getInstallScripts(new ClassLoaderResourcesProvider(),
                    "core", Map.of("user.public.password", "@" + Passwords.goingOut("public"), "product.version", "1.0"), false),
                    (BufferedOutputStream) log, "log");
            try (Statement stmt = admin.createStatement()) {
                stmt.execute("create user HR identified by hr");
                // Maps the URL pattern hr to the parsing schema HR, which is what lets /ords/hr/
                // reach the schema.
                stmt.execute("insert into ORDS_METADATA.ORDS_SCHEMAS (PARSING_SCHEMA, PATTERN) values ('HR', 'hr')");
                stmt.execute("commit");
            }
        } finally {
            // Cleared in finally, so the folder does not stay set for later in-process code even
            // when the install throws.
            System.clearProperty(OracleDriver.FOLDER);
        }
        Path conf = dir.resolve("conf");
        Program program = new Program(dir);
        program.options.add("-Doracle.jdbc.standin.dir=" + dir.resolve("db"));
        Properties settings = new Properties();
        settings.putAll(Map.of("db.hostname", "localhost", "db.port", "1521", "db.servicename", "rest",
                "db.username", "HR", "db.password", "hr", "restEnabledSql.active", "true"));
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(conf.resolve("databases/hr")).resolve("pool.xml"))) {
            settings.storeToXML(out, null);
        }
        // The same settings without the REST-enabled SQL flag become the pool off, which the
        // refusal test uses.
        settings.remove("restEnabledSql.active");
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(conf.resolve("databases/off")).resolve("pool.xml"))) {
            settings.storeToXML(out, null);
        }
        // Creates the user dev with the role SQL Developer, whose credentials the tests send; the
        // password is given twice on standard input.
        assertEquals(0, program.run("secret\nsecret\n", "--config", conf.toString(), "user", "dev", "SQL Developer").status());
        server = new Server(program, conf);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close();
    }

    /**
     * Posts the body with the given content type to the hr pool's SQL endpoint. Credentials take
     * the form user:password, or null as in the refusal test.
     */
    static HttpResponse<String> post(String contentType, String body, String credentials) throws Exception {
        return server.send(server.request("/ords/hr/_/sql", credentials).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    @Test
    void aScriptRunsStatementByStatementAndAnswersEachResultWithTheRowsOfItsQuery() throws Exception {
        HttpResponse<String> response = post("application/sql", "create table t (id number, name varchar2(20));\n"
                + "insert into t values (1, 'one');\ninsert into t values (2, 'two');\nselect id, name from t order by id;\n"
                + "select * from nosuch;", "dev:secret");
        assertEquals(200, response.statusCode(), response.body());
        String body = response.body();
        // The script holds five statements, so the last one reported has statementId 5. A failing
        // statement is reported inside the 200 answer rather than failing the request.
        assertTrue(body.contains("\"statementId\":5") && body.contains("Table created.") && body.contains("1 row inserted."), body);
        assertTrue(body.contains("\"resultSet\"") && body.contains("\"one\"") && body.contains("\"two\""), body);
        assertTrue(body.contains("\"errorCode\"") && body.contains("NOSUCH"), "the database error of the last statement: " + body);
    }

    @Test
    void jsonRunsItsStatementsWithBindsLimitAndOffset() throws Exception {
        HttpResponse<String> response = post("application/json", "{\"statementText\":\"create table j (n number);\\n"
                + "insert into j values (:n);\\ninsert into j values (:n);\\nselect n from j where n = :n\","
                + "\"binds\":[{\"name\":\"n\",\"data_type\":\"NUMBER\",\"value\":5}],\"limit\":1,\"offset\":1}", "dev:secret");
        assertEquals(200, response.statusCode(), response.body());
        String body = response.body();
        assertTrue(body.contains("\"binds\"") && body.contains("\"result\":1"), body);
        // Both inserts bind n to 5, so the query matches two rows. Offset 1 with limit 1 leaves
        // only the second row, reported with count 1.
        assertTrue(body.contains("\"items\":[{\"n\":5}]") && body.contains("\"offset\":1,\"count\":1"), "the second of two rows: " + body);
    }

    @Test
    void getAnswersTheDatabaseProductAndVersion() throws Exception {
        HttpResponse<String> response = server.get("/ords/hr/_/sql", "dev:secret");
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("\"database_product_name\":\"H2\""), response.body());
    }

    @Test
    void withoutCredentialsOrWithoutTheSettingItIsRefused() throws Exception {
        assertEquals(401, post("application/sql", "select 1 from dual", null).statusCode());
        // The same valid credentials are sent to the pool off, so the 503 below comes from the
        // missing setting, not from authentication.
        HttpResponse<String> off = server.send(server.request("/ords/off/_/sql", "dev:secret")
                .header("Content-Type", "application/sql").POST(HttpRequest.BodyPublishers.ofString("select 1 from dual")));
        assertEquals(503, off.statusCode(), off.body());
        assertTrue(off.body().contains("REST-enabled SQL is disabled"), off.body());
    }
}
