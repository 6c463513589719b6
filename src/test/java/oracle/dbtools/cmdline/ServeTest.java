/*
 * Starts serve against folders under a shared temporary directory and checks its answers over
 * HTTP. It covers the files of a document root and the error page, and Basic sign-in with a user
 * made by the user command. It also covers reading and replacing the configuration as a ZIP, and a
 * pool that connects or refuses. One Program, carrying its database folder option, serves every
 * test, while each test starts its own Server, which stop closes afterwards.
 */
package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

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

    /**
     * Set by serve and cleared by stop, so each test owns at most one running server.
     */
    Server server;

    @BeforeAll
    static void archive() throws IOException {
        program = new Program(dir);
        program.options.add("-Doracle.jdbc.standin.dir=" + dir.resolve("db"));
    }

    @AfterEach
    void stop() throws InterruptedException {
        // A test may close the server itself, as the first test does, and Server.close is then a
        // no-op. The null check covers a test that failed before serving.
        if (server != null) {
            server.close();
            server = null;
        }
    }

    void serve(Path conf, String... options) throws Exception {
        server = new Server(program, conf, options);
    }

    HttpResponse<String> get(String path, String credentials) throws Exception {
        return server.get(path, credentials);
    }

    @Test
    void servesTheDocumentRootAndItsOwnErrorsThenStops() throws Exception {
        Path root = Files.createDirectories(dir.resolve("root"));
        Files.writeString(root.resolve("file.txt"), "hello");
        Files.writeString(root.resolve("index.html"), "<h1>home</h1>");
        Files.writeString(root.resolve("appindex.html"), "<h1>app</h1>");
        serve(dir.resolve("conf"), "--document-root", root.toString());

        HttpResponse<String> file = get("/file.txt", null);
        assertEquals(200, file.statusCode());
        assertEquals("hello", file.body());
        // / answers with index.html and /appindex with appindex.html, so a path without an
        // extension finds its .html file.
        assertEquals("<h1>home</h1>", get("/", null).body());
        assertEquals("<h1>app</h1>", get("/appindex", null).body(), "a page whose name ends in index is no welcome file");

        HttpResponse<String> missing = get("/ords/nosuch", null);
        assertEquals(404, missing.statusCode());
        // Unknown paths under /ords get the server's own HTML error page, which carries a request
        // ID.
        assertTrue(missing.body().contains("<h1>404 Not Found</h1>") && missing.body().contains("Request ID: "), missing.body());

        // Closing the server inside the test lets it read the shutdown line that serve writes to
        // the err file. stop after the test then has nothing left to close.
        server.close();
        assertTrue(Files.readString(dir.resolve("err")).contains("Stopped ServerConnector"));
    }

    @Test
    void aUserWithTheRoleIsLetInByBasicCredentials() throws Exception {
        Path conf = dir.resolve("users");
        // The password goes to standard input twice, one line each. The user command writes the
        // credentials file into the configuration folder.
        Program.Run user = program.run("secret\nsecret\n", "--config", conf.toString(), "user", "admin", "System Administrator");
        assertEquals(0, user.status(), user.err());
        assertTrue(Files.exists(conf.resolve("credentials")));
        serve(conf);

        // Only the exact password lets admin in. A wrong password and no credentials both get 401.
        assertEquals(200, get("/ords/_/conf", "admin:secret").statusCode());
        assertEquals(401, get("/ords/_/conf", "admin:wrong").statusCode());
        assertEquals(401, get("/ords/_/conf", null).statusCode());

        assertEquals(List.of("credentials"), confEntries());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The ZIP stream is closed before its bytes are taken, so the archive is complete. Its
        // single entry names a path inside the configuration folder.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("databases/sales/pool.xml"));
            zip.write("<properties/>".getBytes(StandardCharsets.UTF_8));
        }
        HttpResponse<String> put = server.send(server.request("/ords/_/conf", "admin:secret").header("Content-Type", "application/zip")
                .PUT(HttpRequest.BodyPublishers.ofByteArray(bytes.toByteArray())));
        // 204 means the PUT was applied with no body to return. The entry then exists as a file at
        // that path and is listed by the next GET.
        assertEquals(204, put.statusCode(), put.body());
        assertEquals("<properties/>", Files.readString(conf.resolve("databases/sales/pool.xml")));
        assertEquals(List.of("credentials", "databases/sales/pool.xml"), confEntries());
    }

    /** The names of the entries of the configuration ZIP that {@code GET /ords/_/conf} answers. */
    List<String> confEntries() throws Exception {
        // Reads the whole answer as bytes, then walks the ZIP's entries in order until
        // getNextEntry returns null.
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(HttpClient.newHttpClient()
                .send(server.request("/ords/_/conf", "admin:secret").build(), HttpResponse.BodyHandlers.ofByteArray()).body()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    void aRequestIsMappedToThePoolOfTheConfigurationFolderWhichConnects() throws Exception {
        Path conf = dir.resolve("pools");
        Path pool = Files.createDirectories(conf.resolve("databases/default")).resolve("pool.xml");
        // The pool's password matches the user made next, and jdbc.MaxLimit caps the pool at two
        // connections.
        pool(pool, "secret");
        program.admin("freepdb1", "create user app identified by secret");
        serve(conf);
        // Four requests against a limit of two connections all succeed only if each request
        // returns its connection. The 404 still shows that the request reached the pool.
        for (int i = 0; i < 4; ++i) {
            assertEquals(404, get("/ords/nosuch", null).statusCode(), "mapped to the pool, which has nothing at that path, and gives its connection back");
        }
        // Stops the first server so the same folder can be served again with a changed pool file.
        stop();

        pool(pool, "wrong");
        serve(conf);
        HttpResponse<String> refused = get("/ords/nosuch", null);
        assertEquals(503, refused.statusCode());
        // A pool whose login fails answers 503, and the body names the pool as default|LOCAL.
        assertTrue(refused.body().contains("The user name or password of pool default|LOCAL is not valid"), refused.body());
    }

    /**
     * Writes the pool settings as a properties XML file, the form serve reads from
     * databases/<name>/pool.xml.
     */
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
