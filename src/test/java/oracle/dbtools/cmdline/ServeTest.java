package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The {@code serve} command on a free local port, answering real requests through the
 * program's entry point, filters and dispatch.
 */
class ServeTest {

    @TempDir
    static Path dir;

    static Program program;

    Process server;

    int port;

    @BeforeAll
    static void archive() throws IOException {
        program = new Program(dir);
        program.options.add("-Doracle.jdbc.standin.dir=" + dir.resolve("db"));
    }

    @AfterEach
    void stop() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /** Starts {@code serve} on a free port and waits until it answers. */
    void serve(Path conf, String... options) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String[] args = new String[options.length + 5];
        System.arraycopy(new String[] { "--config", conf.toString(), "serve", "--port", Integer.toString(port) }, 0, args, 0, 5);
        System.arraycopy(options, 0, args, 5, options.length);
        server = program.start("", args);
        for (int i = 0; i < 120; ++i) {
            try {
                get("/", null);
                return;
            } catch (ConnectException e) {
                Thread.sleep(250);
            }
        }
        throw new IllegalStateException(Files.readString(dir.resolve("err")));
    }

    HttpResponse<String> get(String path, String credentials) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        if (credentials != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesTheDocumentRootAndItsOwnErrorsThenStops() throws Exception {
        Path root = Files.createDirectories(dir.resolve("root"));
        Files.writeString(root.resolve("file.txt"), "hello");
        Files.writeString(root.resolve("index.html"), "<h1>home</h1>");
        serve(dir.resolve("conf"), "--document-root", root.toString());

        HttpResponse<String> file = get("/file.txt", null);
        assertEquals(200, file.statusCode());
        assertEquals("hello", file.body());
        assertEquals("<h1>home</h1>", get("/", null).body());

        HttpResponse<String> missing = get("/ords/nosuch", null);
        assertEquals(404, missing.statusCode());
        assertTrue(missing.body().contains("<h1>404 Not Found</h1>") && missing.body().contains("Request ID: "), missing.body());

        server.destroy();
        server.waitFor();
        assertTrue(Files.readString(dir.resolve("err")).contains("Stopped ServerConnector"));
        server = null;
    }

    @Test
    void aUserWithTheRoleIsLetInByBasicCredentials() throws Exception {
        Path conf = dir.resolve("users");
        Program.Run user = program.run("secret\nsecret\n", "--config", conf.toString(), "user", "admin", "System Administrator");
        assertEquals(0, user.status(), user.err());
        assertTrue(Files.exists(conf.resolve("credentials")));
        serve(conf);

        assertEquals(200, get("/ords/_/conf", "admin:secret").statusCode());
        assertEquals(401, get("/ords/_/conf", "admin:wrong").statusCode());
        assertEquals(401, get("/ords/_/conf", null).statusCode());
    }

    @Test
    void aRequestIsMappedToThePoolOfTheConfigurationFolderWhichConnects() throws Exception {
        Path conf = dir.resolve("pools");
        Path pool = Files.createDirectories(conf.resolve("databases/default")).resolve("pool.xml");
        pool(pool, "secret");
        serve(conf);
        for (int i = 0; i < 4; ++i) {
            assertEquals(404, get("/ords/nosuch", null).statusCode(), "mapped to the pool, which has nothing at that path, and gives its connection back");
        }
        assertTrue(Files.exists(dir.resolve("db/localhost_1521_freepdb1.mv.db")));
        stop();

        pool(pool, "wrong");
        serve(conf);
        HttpResponse<String> refused = get("/ords/nosuch", null);
        assertEquals(503, refused.statusCode());
        assertTrue(refused.body().contains("The user name or password of pool default|LOCAL is not valid"), refused.body());
    }

    static void pool(Path file, String password) throws IOException {
        Properties settings = new Properties();
        settings.setProperty("db.hostname", "localhost");
        settings.setProperty("db.port", "1521");
        settings.setProperty("db.servicename", "freepdb1");
        settings.setProperty("db.username", "app");
        settings.setProperty("db.password", password);
        settings.setProperty("jdbc.MaxLimit", "2");
        try (OutputStream out = Files.newOutputStream(file)) {
            settings.storeToXML(out, null);
        }
    }
}
