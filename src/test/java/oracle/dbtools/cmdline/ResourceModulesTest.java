/*
 * Sets up, once for all tests, a database holding the product schema, an HR table of three
 * employees, and REST metadata for modules, templates, handlers and a privilege. It writes the
 * pools hr and hook plus a module file, adds two users and starts one server. The tests then GET
 * resources and check paging, filters, handler types, privileges and the pre-hook. The schema is
 * installed in-process while the folder property is briefly set. The rows go in through
 * Program.admin, which takes the same folder from the program's options. Templates are built as
 * pairs of inserts that the local admin helper splits apart.
 */
package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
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

/**
 * Resource modules defined in the database, served from the program's start: the product schema
 * installed on the stand-in, the schema HR REST enabled with its modules, templates, handlers and
 * a privilege inserted into the product's tables, and a pool {@code hr} that connects as HR, with a module file in its folder.
 */
class ResourceModulesTest {

    @TempDir
    static Path dir;

    static Server server;

    @BeforeAll
    static void serve() throws Exception {
        Program program = new Program(dir);
        program.options.add("-Doracle.jdbc.standin.dir=" + dir.resolve("db"));
        program.admin("rest", "select 1 from dual");
        // setProperty returns the earlier value, which the finally block restores. This keeps the
        // folder from staying set for other code in this JVM.
        String folder = System.setProperty("oracle.jdbc.standin.dir", dir.resolve("db").toString());
        try (java.sql.Connection admin = java.sql.DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/rest", "SYS", "syspw");
                OutputStream log = new BufferedOutputStream(new ByteArrayOutputStream())) {
            Runner.executeScripts(new ClassLoaderResourcesProvider(), admin, ScriptXML.getInstallScripts(new ClassLoaderResourcesProvider(),
                    "core", Map.of("user.public.password", "@" + Passwords.goingOut("public"), "product.version", "1.0"), false),
                    (BufferedOutputStream) log, "log");
        } finally {
            System.clearProperty("oracle.jdbc.standin.dir");
            if (folder != null) {
                System.setProperty("oracle.jdbc.standin.dir", folder);
            }
        }
        String metadata = "insert into ORDS_METADATA.";
        admin(program, "create user HR identified by hr",
                "create table HR.EMP (ID number primary key, NAME varchar2(40), DEPT number)",
                "insert into HR.EMP values (1, 'ann', 10)", "insert into HR.EMP values (2, 'bob', 10)",
                "insert into HR.EMP values (3, 'cid', 20)",
                metadata + "ORDS_SCHEMAS (ID, PARSING_SCHEMA, PATTERN) values (1, 'HR', 'hr')",
                metadata + "ORDS_MODULES (ID, SCHEMA_ID, NAME, URI_PREFIX) values (1, 1, 'demo', '/demo/')",
                metadata + "ORDS_MODULES (ID, SCHEMA_ID, NAME, URI_PREFIX) values (2, 1, 'secure', '/secure/')",
                template(1, 1, "emp/", "json/query", "select id, name from emp order by id"),
                template(2, 1, "emp/:id", "json/query;type=single", "select id, name, dept from emp where id = :id"),
                template(3, 1, "feed/", "json/query;type=feed", "select id, name from emp order by id"),
                template(4, 1, "csv/", "csv/query", "select id, name from emp where dept = :dept order by id"),
                template(5, 1, "text/:id", "resource/lob", "select 'text/plain', name from emp where id = :id"),
                template(6, 1, "block/", "plsql/block", "begin null; end;"),
                template(7, 2, "emp/", "json/query", "select id from emp"),
                template(8, 1, "lines/", "csv/query", "select id, name || '\n' || name from emp where id = 1"),
                metadata + "ORDS_PRIVILEGES (ID, SCHEMA_ID, NAME, LABEL, DESCRIPTION) values (1, 1, 'secure', 'Secure', 'Secure module')",
                metadata + "ORDS_ROLES (ID, SCHEMA_ID, NAME) values (1, 1, 'Secure Role')",
                metadata + "ORDS_PRIVILEGE_ROLES (PRIVILEGE_ID, ROLE_ID) values (1, 1)",
                metadata + "ORDS_PRIVILEGE_MAPPINGS (PRIVILEGE_ID, PATTERN) values (1, '/secure/*')", "commit");
        Path conf = dir.resolve("conf");
        Properties settings = new Properties();
        settings.putAll(Map.of("db.hostname", "localhost", "db.port", "1521", "db.servicename", "rest", "db.username", "HR",
                "db.password", "hr"));
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(conf.resolve("databases/hr")).resolve("pool.xml"))) {
            settings.storeToXML(out, null);
        }
        // A module defined by file rather than by rows, with prefix xml/ and one query template,
        // served through the hr pool.
        Files.writeString(Files.createDirectories(conf.resolve("databases/hr/metadata/modules")).resolve("xml.xml"), "<module "
                + "xmlns='http://xmlns.oracle.com/apex/resource-template' name='xml' uri-prefix='xml/'><template pattern='emp/'><handler "
                + "method='GET' type='json/query'><content>select id, name from emp order by id</content></handler></template></module>");
        // the same schema under a pool whose REST requests go through a pre-hook
        settings.setProperty("procedure.rest.preHook", "hr.prehook");
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(conf.resolve("databases/hook")).resolve("pool.xml"))) {
            settings.storeToXML(out, null);
        }
        assertEquals(0, program.run("secret\nsecret\n", "--config", conf.toString(), "user", "sam", "Secure Role").status());
        assertEquals(0, program.run("secret\nsecret\n", "--config", conf.toString(), "user", "eve", "Other").status());
        server = new Server(program, conf);
    }

    /** A template of the module with one GET handler. */
    private static String template(int id, int module, String uri, String sourceType, String source) {
        // The two inserts are joined by ;\n so that admin can split them again. Single quotes in
        // the source are doubled for the SQL literal, so 'text/plain' becomes ''text/plain''.
        return "insert into ORDS_METADATA.ORDS_TEMPLATES (ID, MODULE_ID, URI_TEMPLATE) values (" + id + ", " + module + ", '" + uri
                + "');\ninsert into ORDS_METADATA.ORDS_HANDLERS (TEMPLATE_ID, METHOD, SOURCE_TYPE, SOURCE) values (" + id + ", 'GET', '"
                + sourceType + "', '" + source.replace("'", "''") + "')";
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close();
    }

    /** Runs the statements as the administrator, a template's two inserts one by one. */
    private static void admin(Program program, String... statements) throws Exception {
        // Joining every statement with ;\n and splitting again turns each template's pair into two
        // separate statements. No statement may itself contain ;\n.
        program.admin("rest", String.join(";\n", statements).split(";\n"));
    }

    static HttpResponse<String> get(String path) throws Exception {
        // Requests go through the hr pool without credentials.
        return server.get("/ords/hr/" + path, null);
    }

    @Test
    void theResourceGeneratorTypesAreListed() throws Exception {
        String body = get("rt/resource/types").body();
        for (String type : new String[] { "json/query", "json/query;type=single", "json/query;type=feed", "csv/query", "resource/lob",
                "plsql/block" }) {
            assertTrue(body.contains("\"type\":\"" + type + "\""), type + " in " + body);
        }
    }

    @Test
    void aQueryAnswersItsRowsPageByPage() throws Exception {
        assertTrue(get("demo/emp/").body().startsWith("{\"items\":[{\"id\":1,\"name\":\"ann\"},{\"id\":2,"), "all rows");
        String first = get("demo/emp/?limit=2").body();
        // With three rows and limit 2, the first page holds rows 1 and 2, and its next link names
        // page 1 with the same limit.
        String next = "http://localhost:" + server.port + "/ords/hr/demo/emp/?page=1&limit=2";
        assertTrue(first.contains("{\"id\":2,\"name\":\"bob\"}],") && !first.contains("cid") && first.contains("\"next\":{\"$ref\":\"" + next + "\"}"),
                "a limit without a page is the first page, its next link keeps the limit: " + first);
        // Cuts the scheme, host and port, so that Server.get receives the path from /ords on.
        String second = server.get(next.substring(next.indexOf("/ords")), null).body();
        // Page 1 with limit 2 holds only row 3. Its prev link points back to the first page and
        // drops the page parameter, keeping only limit=2.
        assertTrue(second.contains("[{\"id\":3,\"name\":\"cid\"}]") && second.contains("\"prev\":{\"$ref\":\"http://localhost:" + server.port
                + "/ords/hr/demo/emp/?limit=2\"}"), second);
    }

    @Test
    void aModuleFilesQueryAnswersItsRowsPageByPage() throws Exception {
        // A file-defined module pages the same way as one defined by rows: page 1 with limit 2
        // starts at row 3.
        String second = get("xml/emp/?page=1&limit=2").body();
        assertTrue(second.startsWith("{\"items\":[{\"id\":3,\"name\":\"cid\"}],"), second);
    }

    @Test
    void aFilterNarrowsTheRowsAndABadOneIsRefused() throws Exception {
        String bob = get("demo/emp/?q=%7B%22name%22:%22bob%22%7D").body();
        // The filter passed in q leaves only row 2. A malformed q is refused with 400.
        assertTrue(bob.contains("[{\"id\":2,\"name\":\"bob\"}]"), bob);
        assertEquals(400, get("demo/emp/?q=%7Bbad").statusCode());
    }

    @Test
    void singleRowFeedCsvAndLobAnswerWithTheirBinds() throws Exception {
        // emp/:id binds 2 from the path, and type=single answers one object rather than an items
        // array.
        assertEquals("{\"id\":2,\"name\":\"bob\",\"dept\":10}", get("demo/emp/2").body(), "a number as it is, not 1E+1");
        assertTrue(get("demo/feed/").body().contains("{\"uri\":{\"$ref\":\"http://localhost:" + server.port + "/ords/hr/demo/feed/1\"},\"id\":1"));
        HttpResponse<String> csv = get("demo/csv/?dept=10");
        assertTrue(csv.headers().firstValue("Content-Type").orElse("").startsWith("text/csv"));
        // Department 10 holds rows 1 and 2. Carriage returns are removed so the check holds
        // whatever line ending the CSV writer uses.
        assertEquals("1,ann\n2,bob", csv.body().trim().replace("\r", ""));
        assertEquals("1,\"ann\nann\"", get("demo/lines/").body().trim(), "a value with a line break is quoted");
        // The lob query's first column gives the Content-Type and its second gives the body, here
        // row 3's name.
        HttpResponse<String> lob = get("demo/text/3");
        assertEquals("text/plain", lob.headers().firstValue("Content-Type").orElse(""));
        assertEquals("cid", lob.body());
    }

    @Test
    void aBlockReachesTheStandInWhichRefusesItsPLSQL() throws Exception {
        HttpResponse<String> block = get("demo/block/");
        // The plsql/block handler reaches the database, whose refusal of the block surfaces as
        // status 555 with ORA-00900 in the log.
        assertEquals(555, block.statusCode(), block.body());
        assertTrue(server.log().contains("ORA-00900"));
    }

    @Test
    void thePreHookOfThePoolRunsBeforeTheHandlerAndReachesTheStandInWhichRefusesItsPLSQL() throws Exception {
        // Pool hook has the same schema and module as hr, so only its pre-hook setting differs;
        // the failure comes before the handler's query answers.
        HttpResponse<String> hooked = server.get("/ords/hook/demo/emp/", null);
        assertEquals(500, hooked.statusCode(), hooked.body());
        // The log shows both the CGI environment setup and the pre-hook invocation, which proves
        // the hook was called.
        assertTrue(server.log().contains("owa.init_cgi_env") && server.log().contains("JDBCDispatchHookImpl.invokePreHook"));
    }

    @Test
    void anUnknownTemplateIsNotFoundAndAPrivilegeNeedsItsRole() throws Exception {
        assertEquals(404, get("demo/nosuch").statusCode());
        // An unknown template is 404. The secure module needs its privilege: no credentials and a
        // user without Secure Role both get 401, while the user holding the role gets 200.
        assertEquals(401, get("secure/emp/").statusCode());
        assertEquals(401, server.get("/ords/hr/secure/emp/", "eve:secret").statusCode());
        assertEquals(200, server.get("/ords/hr/secure/emp/", "sam:secret").statusCode());
    }
}
