package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The resource templates runtime served from the program's start: a legacy configuration folder
 * (made by {@code install}, with the pools {@code apex}, {@code apex_rt} and {@code apex_al} in
 * {@code conf/}) and {@code resource.templates.enabled=true}, reached through a base path that
 * {@code map-url} maps to the pool {@code apex} and an APEX workspace of the schema HR.
 */
class ResourceTemplatesServeTest {

    @TempDir
    static Path dir;

    static Server server;

    @BeforeAll
    static void serve() throws Exception {
        Program program = new Program(dir);
        program.options.add("-Doracle.jdbc.standin.dir=" + dir.resolve("db"));
        program.admin("rest", "create user HR identified by hr", "create user APEX_PUBLIC_USER identified by pw", "create user APEX_REST_PUBLIC_USER identified by pw",
                "create user APEX_LISTENER identified by pw");
        Path conf = dir.resolve("conf");
        program.install(conf, "rest");
        Properties defaults = new Properties();
        try (InputStream in = Files.newInputStream(conf.resolve("defaults.xml"))) {
            defaults.loadFromXML(in);
        }
        Map<String, String> settings = new HashMap<>();
        defaults.stringPropertyNames().forEach(name -> settings.put(name, defaults.getProperty(name)));
        settings.putAll(Map.of("resource.templates.enabled", "true", "security.verifySSL", "false"));
        Program.settings(conf.resolve("defaults.xml"), settings);
        Program.settings(conf.resolve("conf/apex.xml"), Map.of("db.username", "APEX_PUBLIC_USER", "db.password", "pw"));
        Program.settings(conf.resolve("conf/apex_rt.xml"), Map.of("db.username", "APEX_REST_PUBLIC_USER", "db.password", "pw"));
        Program.settings(conf.resolve("conf/apex_al.xml"), Map.of("db.username", "APEX_LISTENER", "db.password", "pw"));
        Program.Run map = program.run("", "--config", conf.toString(), "map-url", "--type", "base-path", "--schema-name", "HR",
                "--workspace-id", "12", "/ws", "apex");
        assertEquals(0, map.status(), map.err());
        server = new Server(program, conf);
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    @Test
    void theGreetingAnswersAsTheRESTUserAndTheListenerUser() throws Exception {
        HttpResponse<String> greeting = server.get("/ords/ws/_/examples/greeting?who=x", null);
        assertEquals(200, greeting.statusCode(), greeting.body());
        assertEquals("{\"tenant user\":\"Hi x from database user: APEX_REST_PUBLIC_USER\","
                + "\"metadata user\":\"Hi x from database user: APEX_LISTENER\"}", greeting.body());
    }

    @Test
    void theResourceTypesListTheHandlerTypes() throws Exception {
        HttpResponse<String> types = server.get("/ords/ws/rt/resource/types", null);
        assertEquals(200, types.statusCode(), types.body());
        assertTrue(types.body().contains("\"type\":\"json/query;type=single\"") && types.body().contains("\"type\":\"csv/query\""),
                types.body());
    }
}
