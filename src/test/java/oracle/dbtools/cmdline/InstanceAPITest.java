/*
 * Starts one server for the whole class, with two database users created by admin and two pool
 * files written into the config directory. The tests then check the instance endpoints: the pool
 * counts in the status, the list of cached pools, one pool by id, and refusal when the token is
 * missing or wrong. serve must finish before any test runs, since it writes both pool.xml files
 * before the server starts. The static server is shared by all tests and closed once in stop.
 */
package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The instance API served by {@code serve}: the status and the cache of the pools the server
 * started (a valid pool {@code default} and a pool {@code bad} whose password is refused), behind
 * the instance token that the environment variable holds.
 */
class InstanceAPITest {

    /**
     * The same value goes into the server's environment and into the header of each request that
     * should be accepted; withoutTheTokenTheAPIIsRefused appends "x" to it to get a token that
     * must fail.
     */
    static final String TOKEN = "0123456789abcdef-token";

    @TempDir
    static Path dir;

    static Server server;

    @BeforeAll
    static void serve() throws Exception {
        Program program = new Program(dir);
        // Points the JDBC layer at a database directory under the temp dir, so the users made by
        // admin are the ones the pools later log in as.
        program.options.add("-Doracle.jdbc.standin.dir=" + dir.resolve("db"));
        // the stand-in's database waits longer after each refused password; the pool bad retries
        program.options.addAll(List.of("-Dh2.delayWrongPasswordMin=0", "-Dh2.delayWrongPasswordMax=0"));
        // Set on the program so the server started from it holds the same token the tests send.
        program.environment.put("ORDS_INSTANCE_AUTH_TOKEN", TOKEN);
        // On service instance, hr gets the password that pool default uses, while bad gets "right"
        // and its pool is given "wrong", which is what makes pool bad invalid.
        program.admin("instance", "create user hr identified by secret", "create user bad identified by right");
        Path conf = dir.resolve("conf");
        pool(conf, "default", "hr", "secret");
        pool(conf, "bad", "bad", "wrong");
        server = new Server(program, conf);
        // An unmapped path answers 404 and a path under pool bad answers 503, showing both pools
        // are configured and bad fails to connect before any test runs.
        assertEquals(404, server.get("/ords/nothing", null).statusCode());
        assertEquals(503, server.get("/ords/bad/nothing", null).statusCode());
    }

    /**
     * Writes conf/databases/<name>/pool.xml as a Properties XML file with host, port, service name
     * instance and the given credentials; createDirectories makes the pool directory first if it
     * is absent.
     */
    static void pool(Path conf, String name, String user, String password) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("db.hostname", "localhost");
        settings.setProperty("db.port", "1521");
        settings.setProperty("db.servicename", "instance");
        settings.setProperty("db.username", user);
        settings.setProperty("db.password", password);
        // try-with-resources closes the stream, so the file is complete before the server reads
        // it.
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(conf.resolve("databases/" + name)).resolve("pool.xml"))) {
            settings.storeToXML(out, null);
        }
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close();
    }

    /**
     * With a null token no X-ORDS-Instance-Auth-Token header is added, which is how the refusal
     * test sends an unauthenticated request; the second argument of request is always null here,
     * where other tests pass user:password credentials.
     */
    static HttpResponse<String> get(String path, String token) throws Exception {
        return server.send(token == null ? server.request(path, null) : server.request(path, null).header("X-ORDS-Instance-Auth-Token", token));
    }

    @Test
    void theStatusCountsTheValidAndInvalidPools() throws Exception {
        HttpResponse<String> status = get("/ords/status", TOKEN);
        assertEquals(200, status.statusCode(), status.body());
        // Whitespace is removed so the check does not depend on how the JSON is laid out; the
        // expected counts are 1 invalid (bad) and 1 valid (default).
        String body = status.body().replaceAll("\\s", "");
        assertTrue(body.contains("\"invalid_pools_count\":1,\"valid_pools_count\":1"), body);
        // The related link is absolute, so it is built with the port the shared server listens on.
        assertTrue(body.contains("\"rel\":\"related\",\"href\":\"http://localhost:" + server.port + "/ords/database-pools-cache/\""), body);
    }

    @Test
    void theCacheListsTheLivePoolsWithTheirCountsOrError() throws Exception {
        HttpResponse<String> pools = get("/ords/database-pools-cache/", TOKEN);
        assertEquals(200, pools.statusCode(), pools.body());
        // Cached pool ids take the form name|LOCAL, and bad's entry carries the error text in
        // place of connection counts.
        assertTrue(pools.body().contains("\"id\":\"bad|LOCAL\""), pools.body());
        assertTrue(pools.body().contains("\"validity\":\"invalid\",\"error\":\"The user name or password of pool bad|LOCAL is not valid\""), pools.body());
        // Only default's entry has the created time and the borrowed and available counts; the
        // counts are matched as any digits because they change with load.
        assertTrue(pools.body().matches(".*\"id\":\"default\\|LOCAL\",\"created\":\"[^\"]+\",\"validity\":\"valid\",\"borrowedConnectionsCount\":\\d+,\"availableConnectionsCount\":\\d+.*"), pools.body());
        // The self link of default ends in default,lo, the same id form the single-pool test
        // requests.
        assertTrue(pools.body().contains("/ords/database-pools-cache/default,lo\""), pools.body());
    }

    @Test
    void onePoolGivesItsStateAndStatisticsAndAMissingOneIsNotFound() throws Exception {
        HttpResponse<String> pool = get("/ords/database-pools-cache/default,lo", TOKEN);
        assertEquals(200, pool.statusCode(), pool.body());
        assertTrue(pool.body().contains("\"validity\":\"valid\",\"lifecycleState\":\"life_cycle_running\""), pool.body());
        assertTrue(pool.body().contains("\"statistics\":{"), pool.body());
        // A name that is not a pool and an id with a third segment both answer 404.
        assertEquals(404, get("/ords/database-pools-cache/missing,lo", TOKEN).statusCode());
        assertEquals(404, get("/ords/database-pools-cache/default,lo,service", TOKEN).statusCode());
    }

    /**
     * Uses a second program under dir/suffix with its own server, so the global
     * db.serviceNameSuffix setting does not reach the shared server; it still reuses the same
     * database directory.
     */
    @Test
    void aRequestNamingADatabaseOfThePoolChangesNotHowOtherPathsAreMapped() throws Exception {
        Program program = new Program(Files.createDirectories(dir.resolve("suffix")));
        program.options.add("-Doracle.jdbc.standin.dir=" + dir.resolve("db"));
        program.environment.put("ORDS_INSTANCE_AUTH_TOKEN", TOKEN);
        Path conf = program.dir.resolve("conf");
        pool(conf, "default", "hr", "secret");
        Program.settings(conf.resolve("global/settings.xml"), Map.of("db.serviceNameSuffix", ".adb"));
        try (Server suffixed = new Server(program, conf)) {
            HttpRequest.Builder status = suffixed.request("/ords/status", null).header("X-ORDS-Instance-Auth-Token", TOKEN);
            // The sql-developer status is recorded first, whatever it is, so it can be compared
            // after the request that names a database.
            int developer = suffixed.get("/ords/sql-developer", null).statusCode();
            assertEquals(200, suffixed.send(status).statusCode());
            // The answer to this POST under pool hr naming database pdb1 is not checked; only the
            // requests after it must still answer as before.
            suffixed.send(suffixed.request("/ords/hr/pdb1/sign-in/token", null).POST(HttpRequest.BodyPublishers.noBody()));
            assertEquals(200, suffixed.send(status).statusCode());
            assertEquals(developer, suffixed.get("/ords/sql-developer", null).statusCode());
        }
    }

    /**
     * No header and a wrong token both answer 401, on both endpoints under test.
     */
    @Test
    void withoutTheTokenTheAPIIsRefused() throws Exception {
        assertEquals(401, get("/ords/status", null).statusCode());
        assertEquals(401, get("/ords/database-pools-cache/", TOKEN + "x").statusCode());
    }
}
