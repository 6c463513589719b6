/*
 * Starts the program as a server on a configuration written into a temporary folder, then checks
 * over HTTP how the PL/SQL gateway answers procedure calls and how its statistics are guarded. The
 * Program is built once in archive. Each test writes its own configuration folder, opens a Server
 * on it and reads both the HTTP answers and the server log, because database errors and exclusion
 * refusals only show in the log.
 */
package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PL/SQL gateway and its statistics, served by {@code serve} on the database stand-in, which
 * runs no PL/SQL.
 */
class PLSQLGatewayTest {

    @TempDir
    static Path dir;

    static Program program;

    @BeforeAll
    static void archive() throws Exception {
        program = new Program(dir);
        program.options.add("-Doracle.jdbc.standin.dir=" + dir.resolve("db"));
    }

    @Test
    void aProcedureIsValidatedResolvedAndCalledUntilTheStandInRefusesItsPLSQL() throws Exception {
        Path conf = dir.resolve("gateway");
        Properties settings = new Properties();
        settings.setProperty("db.hostname", "localhost");
        settings.setProperty("db.port", "1521");
        settings.setProperty("db.servicename", "freepdb1");
        settings.setProperty("db.username", "hr");
        settings.setProperty("db.password", "secret");
        settings.setProperty("plsql.gateway.mode", "direct");
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(conf.resolve("databases/hr")).resolve("pool.xml"))) {
            settings.storeToXML(out, null);
        }
        // Creates the pool's user in the database the server will reach, before the server starts.
        program.admin("freepdb1", "create user hr identified by secret");
        try (Server server = new Server(program, conf)) {
            HttpResponse<String> resolved = server.get("/ords/hr/hr.proc?a=1", null);
            assertEquals(404, resolved.statusCode(), resolved.body());
            assertTrue(resolved.body().contains("The procedure named hr.proc could not be accessed"), resolved.body());
            // A 404 alone would not show that the lookup ran; ORA-00900 in the log shows the name
            // resolution reached the database and was refused there.
            assertTrue(server.log().contains("ORA-00900"), "the name resolution (DBMS_UTILITY) reached the stand-in");

            HttpResponse<String> refused = server.get("/ords/hr/sys.dbms_output.put_line?a=1", null);
            assertEquals(404, refused.statusCode());
            // This call also answers 404, so only the log tells an exclusion-list refusal apart
            // from a failed resolution.
            assertTrue(server.log().contains("ProcedureForbiddenException"), "refused by the exclusion list");

            // The leading ! takes the web toolkit's path, whose PL/SQL fails as a 500 rather than
            // a 404.
            HttpResponse<String> flexible = server.get("/ords/hr/!hr.proc?a=1", null);
            assertEquals(500, flexible.statusCode(), "the web toolkit's PL/SQL is refused by the stand-in");
        }
    }

    @Test
    void theStatisticsNeedTheConfigurationsPrivilege() throws Exception {
        Path conf = dir.resolve("statistics");
        // Creates the user admin with the role System Administrator; the password is read twice
        // from standard input. This happens before the server starts.
        Program.Run user = program.run("secret\nsecret\n", "--config", conf.toString(), "user", "admin", "System Administrator");
        assertEquals(0, user.status(), user.err());
        try (Server server = new Server(program, conf)) {
            // Without credentials, both the statistics and the configuration endpoints answer 401.
            assertEquals(401, server.get("/ords/_/statistics/", null).statusCode());
            assertEquals(401, server.get("/ords/_/conf", null).statusCode());
            HttpResponse<String> statistics = server.get("/ords/_/statistics/", "admin:secret");
            assertEquals(200, statistics.statusCode());
            assertTrue(statistics.body().contains("\"pages_served\":") && statistics.body().contains("/ords/_/statistics/errors"), statistics.body());
            HttpResponse<String> errors = server.get("/ords/_/statistics/errors", "admin:secret");
            assertEquals("{\"items\":[]}", errors.body());
        }
    }
}
