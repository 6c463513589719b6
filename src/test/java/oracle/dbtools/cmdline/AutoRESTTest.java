package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What {@code serve} answers for a pool's folder on the database stand-in: the statistics of the
 * requests it served, the resource modules the folder holds, and for the REST-enabled schema HR, whose
 * product schema {@code install} made, its enabled table and its open-api catalog.
 */
class AutoRESTTest {

    @TempDir
    static Path dir;

    static Program program;

    static Server server;

    @BeforeAll
    static void serve() throws Exception {
        program = new Program(dir);
        program.options.add("-Doracle.jdbc.standin.dir=" + dir.resolve("db"));
        Path conf = dir.resolve("conf");
        Properties settings = new Properties();
        settings.setProperty("db.hostname", "localhost");
        settings.setProperty("db.port", "1521");
        settings.setProperty("db.servicename", "auto");
        settings.setProperty("db.username", "hr");
        settings.setProperty("db.password", "secret");
        settings.setProperty("plsql.gateway.mode", "direct");
        settings.setProperty("status.statistics", "true");
        settings.setProperty("error.keepErrorMessages", "true");
        settings.setProperty("log.logging", "true");
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(conf.resolve("databases/hr")).resolve("pool.xml"))) {
            settings.storeToXML(out, null);
        }
        Files.writeString(Files.createDirectories(conf.resolve("databases/hr/metadata/modules")).resolve("demo.xml"),
                "<module xmlns='http://xmlns.oracle.com/apex/resource-template' name='demo' uri-prefix='demo/'>"
                        + "<template pattern='emps/'><handler method='GET' type='json/query'>"
                        + "<content>select id, name from emp order by id</content></handler></template></module>");
        program.admin("auto", "create user hr identified by secret", "create table hr.emp (id number primary key, name varchar2(40))",
                "insert into hr.emp values (1, 'ann'), (2, 'bob')");
        Path install = Files.writeString(dir.resolve("install.properties"), String.join("\n", "db.hostname=localhost", "db.port=1521",
                "db.servicename=auto", "sys.user=SYS", "sys.password=syspw", "user.public.password=pubpw",
                "pdb.disable.lockdown=false", "plsql.gateway.add=false", "rest.services.ords.add=true",
                "rest.services.apex.add=false", "feature.sdw=false", "standalone.mode=false", ""));
        Program.Run installed = program.run("", "--config", dir.resolve("installed").toString(), "install", "--silent",
                "--parameterFile", install.toString(), "--logDir", dir.resolve("logs").toString());
        assertTrue(installed.err().contains("The install of version"), installed.out() + installed.err());
        program.admin("auto", "insert into ORDS_METADATA.ORDS_SCHEMAS (PARSING_SCHEMA, PATTERN) values ('HR', 'hr')",
                "insert into ORDS_METADATA.ORDS_MODULES (SCHEMA_ID, NAME, URI_PREFIX) select ID, 'people', 'people/' from ORDS_METADATA.ORDS_SCHEMAS",
                "insert into ORDS_METADATA.ORDS_TEMPLATES (MODULE_ID, URI_TEMPLATE) select ID, 'all/' from ORDS_METADATA.ORDS_MODULES where NAME = 'people'",
                "insert into ORDS_METADATA.ORDS_HANDLERS (TEMPLATE_ID, METHOD, SOURCE_TYPE, SOURCE) select ID, 'GET', 'json/query', "
                        + "'select id, name from emp' from ORDS_METADATA.ORDS_TEMPLATES where URI_TEMPLATE = 'all/'",
                "insert into ORDS_METADATA.ORDS_OBJECTS (SCHEMA_ID, PARSING_OBJECT, OBJECT_ALIAS, TYPE) "
                        + "select ID, 'EMP', 'employees', 'TABLE' from ORDS_METADATA.ORDS_SCHEMAS",
                "insert into ORDS_METADATA.ORDS_MODULES (SCHEMA_ID, NAME, URI_PREFIX) select ID, 'counts', 'employees/' from ORDS_METADATA.ORDS_SCHEMAS",
                "insert into ORDS_METADATA.ORDS_TEMPLATES (MODULE_ID, URI_TEMPLATE) select ID, 'count' from ORDS_METADATA.ORDS_MODULES where NAME = 'counts'",
                "insert into ORDS_METADATA.ORDS_HANDLERS (TEMPLATE_ID, METHOD, SOURCE_TYPE, SOURCE) select ID, 'GET', 'json/query', "
                        + "'select count(*) total from emp where id < 3' from ORDS_METADATA.ORDS_TEMPLATES where URI_TEMPLATE = 'count'");
        assertEquals(0, program.run("secret\nsecret\n", "--config", conf.toString(), "user", "admin", "System Administrator").status());
        server = new Server(program, conf);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close();
    }

    @Test
    void theStatisticsAnswerTheRequestsJustServedUnderAPool() throws Exception {
        assertEquals(404, server.get("/ords/hr/hr.proc?a=1", null).statusCode());
        assertEquals(401, server.get("/ords/_/statistics/", null).statusCode());
        HttpResponse<String> statistics = server.get("/ords/_/statistics/", "admin:secret");
        assertEquals(200, statistics.statusCode(), statistics.body());
        assertTrue(statistics.body().contains("\"pages_served\":1,") && statistics.body().contains("\"total_errors\":1,"),
                statistics.body());
        String errors = server.get("/ords/_/statistics/errors", "admin:secret").body();
        assertTrue(errors.contains("The procedure named hr.proc could not be accessed"), errors);
        String log = server.get("/ords/_/statistics/log", "admin:secret").body();
        assertTrue(log.contains("hr.proc"), log);
    }

    @Test
    void theModulesOfThePoolsFolderAreServed() throws Exception {
        HttpResponse<String> emps = server.get("/ords/hr/demo/emps/", null);
        assertEquals(200, emps.statusCode(), emps.body());
        assertTrue(emps.body().startsWith("{\"items\":[{\"id\":1,\"name\":\"ann\"},{\"id\":2,\"name\":\"bob\"}]"), emps.body());
        assertEquals(404, server.get("/ords/hr/demo/nosuch", null).statusCode());
    }

    @Test
    void anEnabledTableAnswersItsRowsAndItemsAndTakesNewChangedAndDeletedOnes() throws Exception {
        HttpResponse<String> rows = server.get("/ords/hr/employees/", null);
        assertEquals(200, rows.statusCode(), rows.body());
        assertTrue(rows.body().contains("{\"id\":1,\"name\":\"ann\",\"links\":[{\"rel\":\"self\",\"href\":\"http://localhost:"
                + server.port + "/ords/hr/employees/1\"}]}") && rows.body().contains("\"hasMore\":false"), rows.body());
        assertTrue(server.get("/ords/hr/employees/2", null).body().startsWith("{\"id\":2,\"name\":\"bob\""));
        assertEquals(404, server.get("/ords/hr/employees/9", null).statusCode());

        HttpResponse<String> created = server.send(server.request("/ords/hr/employees/", null)
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"id\":7,\"name\":\"eve\"}")));
        assertEquals(201, created.statusCode(), created.body());
        HttpResponse<String> changed = server.send(server.request("/ords/hr/employees/7", null)
                .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"name\":\"EVE\"}")));
        assertTrue(changed.body().startsWith("{\"id\":7,\"name\":\"EVE\""), changed.body());
        HttpResponse<String> deleted = server.send(server.request("/ords/hr/employees/7", null).DELETE());
        assertEquals("{\"rowsDeleted\":1}", deleted.body());
        assertEquals(404, server.get("/ords/hr/employees/7", null).statusCode());
    }

    @Test
    void anEnabledTablesRowsFollowTheFilterAndTheLimitOfTheRequest() throws Exception {
        String bob = server.get("/ords/hr/employees/?q=%7B%22name%22:%22bob%22%7D", null).body();
        assertTrue(bob.contains("\"items\":[{\"id\":2,\"name\":\"bob\"") && bob.contains("\"count\":1,"), bob);
        String first = server.get("/ords/hr/employees/?limit=1", null).body();
        assertTrue(first.contains("\"hasMore\":true,\"limit\":1,\"offset\":0,\"count\":1,")
                && first.contains("/ords/hr/employees/?offset=1&limit=1\"}"), first);
    }

    @Test
    void aModulesLiteralTemplateIsChosenBeforeAnEnabledObjectsItemAndMethodsNoHandlerTakesAreRefused() throws Exception {
        HttpResponse<String> count = server.get("/ords/hr/employees/count", null);
        assertTrue(count.body().startsWith("{\"items\":[{\"total\":2}]"), count.body());
        assertTrue(server.get("/ords/hr/employees/1", null).body().startsWith("{\"id\":1,"));
        HttpResponse<String> put = server.send(server.request("/ords/hr/employees/", null)
                .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString("{}")));
        assertEquals(405, put.statusCode());
        assertEquals("GET, POST", put.headers().firstValue("Allow").orElse(null));
        HttpResponse<String> patch = server.send(server.request("/ords/hr/employees/1", null)
                .method("PATCH", HttpRequest.BodyPublishers.noBody()));
        assertEquals("DELETE, GET, PUT", patch.headers().firstValue("Allow").orElse(null));
        assertEquals(404, server.get("/ords/hr/people/none/", null).statusCode(), "no template of the module matches");
    }

    @Test
    void theOpenAPICatalogListsTheSchemasModulesAndAnswersTheDocumentOfEach() throws Exception {
        HttpResponse<String> catalog = server.get("/ords/hr/open-api-catalog/", null);
        assertEquals(200, catalog.statusCode(), catalog.body());
        assertTrue(catalog.body().contains("{\"name\":\"people\",\"links\":[{\"rel\":\"canonical\",\"href\":\"http://localhost:"
                + server.port + "/ords/hr/open-api-catalog/people/\""), catalog.body());
        assertTrue(catalog.body().contains("{\"name\":\"employees\""), "the enabled table: " + catalog.body());
        assertTrue(catalog.body().contains("\"limit\":25,"), "the page's limit, not the rows fetched: " + catalog.body());
        HttpResponse<String> module = server.send(server.request("/ords/hr/open-api-catalog/people/", null)
                .header("Accept", "application/openapi+json"));
        assertEquals(200, module.statusCode(), module.body());
        assertTrue(module.body().startsWith("{\"openapi\":\"3.0.0\"") && module.body().contains("\"paths\":{\"/all/\":{\"get\""),
                module.body());
    }

    @Test
    void theOpenAPICatalogAnswersTheDocumentOfAnEnabledTable() throws Exception {
        HttpResponse<String> table = server.get("/ords/hr/open-api-catalog/employees/", null);
        assertEquals(200, table.statusCode(), table.body());
        assertTrue(table.body().contains("\"/\":{\"get\"") && table.body().contains("\"/{id}\":{\"get\""), table.body());
    }
}
