/*
 * Starts one server for the class and checks the analysis tools it serves under the hr URL
 * segment. Setup first installs the product schema silently. It then creates HR with PRODUCTS and
 * SALES joined by a foreign key, registers HR under the pattern hr, and writes a pool that
 * connects as HR with feature.sdw on. Last, it adds user dev with the SQL Developer role. Tests
 * fetch the tool folders and post analytic view requests to the autoav service, with and without
 * dev's credentials.
 */
package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data tools served from the program's start with {@code feature.sdw} on: the product schema
 * made by {@code install} on the stand-in, a star schema in HR, a pool {@code hr} that connects as
 * HR and a user holding the role that the analytic view service asks for.
 */
class AnalysisToolsTest {

    /**
     * Static, so the server started once in serve and every test share this folder; JUnit removes
     * it after the class.
     */
    @TempDir
    static Path dir;

    static Server server;

    @BeforeAll
    static void serve() throws Exception {
        Program program = new Program(dir);
        // The option goes to the launched program, so its database files live in this test's
        // temporary folder.
        program.options.add("-Doracle.jdbc.standin.dir=" + dir.resolve("db"));
        // The install itself keeps feature.sdw false; the feature is switched on only in the pool
        // written below, which is what the server reads.
        Path install = Files.writeString(dir.resolve("install.properties"), String.join("\n", "db.hostname=localhost",
                "db.port=1521", "db.servicename=tools", "sys.user=SYS", "sys.password=syspw", "user.public.password=pubpw",
                "pdb.disable.lockdown=false", "plsql.gateway.add=false", "rest.services.ords.add=true",
                "rest.services.apex.add=false", "feature.sdw=false", "standalone.mode=false", ""));
        Program.Run installed = program.run("", "--config", dir.resolve("installed").toString(), "install", "--silent",
                "--parameterFile", install.toString(), "--logDir", dir.resolve("logs").toString());
        // The silent install reports success on standard error, so the check reads err and shows
        // both streams when it fails.
        assertTrue(installed.err().contains("The install of version"), installed.out() + installed.err());
        // The ORDS_SCHEMAS row maps the URL segment hr to the HR parsing schema, which the
        // /ords/hr/ requests rely on; the SALES foreign key is what distinguishes SALES from
        // PRODUCTS in the analysis test.
        program.admin("tools", "create user HR identified by hr",
                "create table HR.PRODUCTS (ID number(10) primary key, NAME varchar2(30))",
                "create table HR.SALES (PRODUCT_ID number(10) references HR.PRODUCTS(ID), AMOUNT number(10,2))",
                "insert into HR.PRODUCTS values (1, 'Pen'), (2, 'Desk')", "insert into HR.SALES values (1, 10.5), (2, 200)",
                "insert into ORDS_METADATA.ORDS_SCHEMAS (PARSING_SCHEMA, PATTERN) values ('HR', 'hr')", "commit");
        Path conf = dir.resolve("conf");
        Properties settings = new Properties();
        settings.putAll(Map.of("db.hostname", "localhost", "db.port", "1521", "db.servicename", "tools", "db.username", "HR",
                "db.password", "hr", "feature.sdw", "true"));
        // The folder name databases/hr names the pool, and storeToXML writes the properties in the
        // XML form the server reads.
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(conf.resolve("databases/hr")).resolve("pool.xml"))) {
            settings.storeToXML(out, null);
        }
        // The two secret lines answer the password prompt and its confirmation, and the tests
        // later log in as dev:secret.
        assertEquals(0, program.run("secret\nsecret\n", "--config", conf.toString(), "user", "dev", "SQL Developer").status());
        server = new Server(program, conf);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close();
    }

    @Test
    void contentFoldersServeTheirPage() throws Exception {
        // Each tool folder answers its root with an HTML page, while an unknown file under it
        // gives 404 instead of the page.
        for (String tool : new String[] { "_adpavd", "_adpdi", "_adplmd", "_adpins", "_adpodimp" }) {
            HttpResponse<String> page = server.get("/ords/hr/" + tool + "/", null);
            assertEquals(200, page.statusCode(), tool);
            assertTrue(page.body().contains("<html>"), tool);
            assertEquals(404, server.get("/ords/hr/" + tool + "/nosuch.js", null).statusCode(), tool);
        }
    }

    @Test
    void analyticViewRunsTheAnalysisUpToTheDesignerPackage() throws Exception {
        String body = "{\"fact\":\"SALES\",\"sources\":\"PRODUCTS\",\"owner\":\"HR\",\"name\":\"SALES_AV\",\"caption\":\"Sales\","
                + "\"description\":\"Sales\",\"code\":\"S\",\"accuracy\":100,\"progresskey\":null}";
        HttpRequest.Builder request = server.request("/ords/hr/_adpavd/_services/autoav/", "dev:secret")
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        HttpResponse<String> refused = server.send(request);
        // the model is made; marking it done is the designer package's PL/SQL, which the stand-in lacks
        assertEquals(400, refused.statusCode(), refused.body());
        // A 400 whose body names the designer package call shows the request got as far as that
        // step.
        assertTrue(refused.body().contains("dbms_av_designer.mark_model_generate_done"), refused.body());
        // The replacement only changes the fact value, since SALES_AV is followed by _AV and not a
        // quote; with PRODUCTS as the fact, no fact table is found.
        HttpResponse<String> noFact = server.send(server.request("/ords/hr/_adpavd/_services/autoav/", "dev:secret")
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.replace("SALES\"", "PRODUCTS\""))));
        assertTrue(noFact.body().contains("No Fact tables found"), noFact.body());
        // The same body without credentials is refused with 401.
        assertEquals(401, server.send(server.request("/ords/hr/_adpavd/_services/autoav/", null)
                .POST(HttpRequest.BodyPublishers.ofString(body))).statusCode());
    }
}
