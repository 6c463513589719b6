package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OAuth of the resource templates runtime, served as {@link ResourceTemplatesServeTest} serves it,
 * to a user of the credentials file holding the role {@code OAuth Client Developer}.
 */
class TemplatesOAuthTest {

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
        Program.Run user = program.run("secret\nsecret\n", "--config", conf.toString(), "user", "dev", "OAuth Client Developer");
        assertEquals(0, user.status(), user.err());
        server = new Server(program, conf);
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    @Test
    void aClientDeveloperMakesAClientAndListsIt() throws Exception {
        HttpResponse<String> made = server.send(server.request("/ords/ws/oauth2/clients/", "dev:secret").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"Client\",\"description\":\"A client\",\"redirectUri\":\"http://localhost/cb\","
                        + "\"responseType\":\"code\",\"supportEmail\":\"dev@localhost\",\"scopes\":[]}")));
        assertEquals(201, made.statusCode(), made.body() + server.log());
        Matcher client = Pattern.compile("\"responseType\":\"CODE\".*\"clientId\":\"([^\"]+)\",\"clientSecret\":\"[^\"]+\"").matcher(made.body());
        assertTrue(client.find(), made.body());
        HttpResponse<String> clients = server.get("/ords/ws/oauth2/clients/", "dev:secret");
        assertEquals(200, clients.statusCode(), clients.body());
        assertTrue(clients.body().contains("\"name\":\"Client\",\"clientId\":\"" + client.group(1) + "\""), clients.body());
        assertEquals(401, server.get("/ords/ws/oauth2/clients/", null).statusCode());
    }
}
