/*
 * Installs the product schema by answering install's prompts on stdin, puts schema HR, four OAuth
 * clients, a privilege, a role and one client privilege straight into the metadata tables, writes
 * pool hr and creates users in the credentials file. It then starts one server that all tests
 * share. Each test posts a form to /ords/hr/oauth/<endpoint> with a client's basic credentials and
 * checks the OAuth error JSON, the status, or the server log, which shows how far the request got.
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
 * The OAuth token endpoints and content served from the program's start: the product schema made
 * by {@code install} on the stand-in, the schema HR REST enabled with OAuth clients inserted into
 * its clients table, a pool {@code hr} that connects as HR, and the clients' credentials held by
 * users of the credentials file with the client application role (but for {@code rowonly}), with
 * a resource owner. The stand-in runs no PL/SQL, so each grant ends at the schema's OAUTH package.
 */
class OAuthTest {

    static Server server;

    @TempDir
    static Path dir;

    @BeforeAll
    static void serve() throws Exception {
        Program program = new Program(dir);
        program.options.add("-Doracle.jdbc.standin.dir=" + dir.resolve("db"));
        Path conf = dir.resolve("conf");
        // Passed to install through --parameterFile.
        Path params = Files.writeString(dir.resolve("lockdown.properties"), "pdb.disable.lockdown=false\n");
        // The stdin lines answer install's prompts in order, among them host localhost, port 1521,
        // service name oauth, and each password twice for confirmation.
        Program.Run install = program.run("localhost\n1521\n1\noauth\n1\npubpw\npubpw\nSYS\nsyspw\nsyspw\n2\n5\n2\n", "--config",
                conf.toString(), "install", "--parameterFile", params.toString(), "--logDir", dir.resolve("logs").toString());
        assertEquals(0, install.status(), install.err());
        String metadata = "insert into ORDS_METADATA.";
        // Column list shared by every client insert.
        String clients = metadata + "ORDS_CLIENTS (ID, SCHEMA_ID, CLIENT_ID, CLIENT_SECRET, NAME, RESPONSE_TYPE, AUTH_FLOW, REDIRECT_URI) values ";
        // All four clients belong to schema 1; cc, scoped and rowonly use CLIENT_CRED while pw
        // uses PASSWORD with a redirect URI, and privilege hr.emp goes to role HR Reader and to
        // client 3, scoped, only.
        program.admin("oauth", "create user HR identified by hr",
                metadata + "ORDS_SCHEMAS (ID, PARSING_SCHEMA, PATTERN) values (1, 'HR', 'hr')",
                clients + "(1, 1, 'cc', 'ccsecret', 'Credentials client', 'TOKEN', 'CLIENT_CRED', null)",
                clients + "(2, 1, 'pw', 'pwsecret', 'Password client', 'TOKEN', 'PASSWORD', 'https://example.com/cb')",
                clients + "(3, 1, 'scoped', 'scopedsecret', 'Scoped client', 'TOKEN', 'CLIENT_CRED', null)",
                clients + "(4, 1, 'rowonly', 'rowsecret', 'Table client', 'TOKEN', 'CLIENT_CRED', null)",
                metadata + "ORDS_PRIVILEGES (ID, SCHEMA_ID, NAME, LABEL) values (1, 1, 'hr.emp', 'Employees')",
                metadata + "ORDS_ROLES (ID, SCHEMA_ID, NAME) values (1, 1, 'HR Reader')",
                metadata + "ORDS_PRIVILEGE_ROLES (PRIVILEGE_ID, ROLE_ID) values (1, 1)",
                metadata + "ORDS_CLIENT_PRIVILEGES (CLIENT_ID, PRIVILEGE_ID) values (3, 1)", "commit");
        Properties settings = new Properties();
        settings.putAll(Map.of("db.hostname", "localhost", "db.port", "1521", "db.servicename", "oauth", "db.username", "HR",
                "db.password", "hr"));
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(conf.resolve("databases/hr")).resolve("pool.xml"))) {
            settings.storeToXML(out, null);
        }
        // Each password is the client id plus "secret", matching its CLIENT_SECRET; rowonly gets
        // no user here, so it exists only in the clients table.
        for (String client : new String[] { "cc", "pw", "scoped" }) {
            Program.Run user = program.run(client + "secret\n" + client + "secret\n", "--config", conf.toString(), "user", client,
                    "OAuth2 Client Application");
            assertEquals(0, user.status(), user.err());
        }
        // The owner holds role HR Reader and is the resource owner of the password grant test.
        Program.Run owner = program.run("ownerpw\nownerpw\n", "--config", conf.toString(), "user", "owner", "HR Reader");
        assertEquals(0, owner.status(), owner.err());
        server = new Server(program, conf);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close();
    }

    /**
     * Sends the form under /ords/hr/oauth/ with credentials as client:secret.
     */
    static HttpResponse<String> post(String endpoint, String credentials, String form) throws Exception {
        return server.send(server.request("/ords/hr/oauth/" + endpoint, credentials)
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    /**
     * The body must begin with the error field followed by error_description, so the error code
     * has to be the first field.
     */
    static void assertOAuthError(int status, String error, HttpResponse<String> response) {
        assertEquals(status, response.statusCode(), response.body());
        assertTrue(response.body().startsWith("{\"error\":\"" + error + "\",\"error_description\":"), response.body());
    }

    @Test
    void clientCredentialsRunToTheApprovalThatTheStandInRefuses() throws Exception {
        // cc passes authentication and reaches the approval call, which fails; the log shows the
        // package call and ORA-00900.
        assertOAuthError(400, "server_error", post("token", "cc:ccsecret", "grant_type=client_credentials"));
        assertTrue(server.log().contains("OAUTH.CREATE_APPROVAL") && server.log().contains("ORA-00900"), server.log());
    }

    @Test
    void resetRunsToTheRevocationThatTheStandInRefuses() throws Exception {
        // A reset with a token answers unauthorized_client, and one without the token parameter
        // answers invalid_request.
        assertOAuthError(400, "unauthorized_client", post("reset", "cc:ccsecret", "token=abc&token_type_hint=access_token"));
        assertOAuthError(400, "invalid_request", post("reset", "cc:ccsecret", "token_type_hint=access_token"));
    }

    @Test
    void theOAuthContentIsServed() throws Exception {
        HttpResponse<String> content = server.get("/ords/hr/oauth/", null);
        assertEquals(200, content.statusCode(), content.body());
        assertTrue(content.body().contains("<html>"), content.body());
    }

    @Test
    void eachGrantTypeAnswersItsFaultsWithTheOAuthError() throws Exception {
        // A form with no grant_type answers invalid_request.
        assertOAuthError(400, "invalid_request", post("token", "cc:ccsecret", "scope=x"));
        // An unknown grant_type fails at the enum lookup and the body carries that message.
        assertTrue(post("token", "cc:ccsecret", "grant_type=nosuch").body().contains("No enum constant"), "valueOf refuses it");
        // A wrong secret answers 401 before any grant handling.
        assertEquals(401, post("token", "cc:wrong", "grant_type=client_credentials").statusCode(), "the client is not authenticated");
        // pw is a PASSWORD flow client, so asking for client_credentials answers invalid_grant.
        assertOAuthError(400, "invalid_grant", post("token", "pw:pwsecret", "grant_type=client_credentials"));
        // scoped, the only client with a client privilege, answers invalid_scope even with no
        // scope in the form.
        assertOAuthError(400, "invalid_scope", post("token", "scoped:scopedsecret", "grant_type=client_credentials"));
        // An unknown owner answers invalid_request with a message naming username and password.
        HttpResponse<String> owner = post("token", "pw:pwsecret", "grant_type=password&username=nobody&password=wrong");
        assertOAuthError(400, "invalid_request", owner);
        assertTrue(owner.body().contains("username, password"), owner.body());
        // The refresh_token and authorization_code grants both end in 500, and the log shows the
        // approval lookup they reach.
        assertEquals(500, post("token", "pw:pwsecret", "grant_type=refresh_token&refresh_token=abc").statusCode());
        assertEquals(500, post("token", "pw:pwsecret", "grant_type=authorization_code&code=abc").statusCode());
        assertTrue(server.log().contains("OAUTH.APPROVAL_BY_TOKEN"), "the token's approval is looked up in the schema's package");
    }

    @Test
    void aClientOfTheClientsTableAuthenticatesWithItsOwnSecret() throws Exception {
        // rowonly is refused with a wrong secret and, with the secret from its row, reaches the
        // same server_error as cc.
        assertEquals(401, post("token", "rowonly:wrong", "grant_type=client_credentials").statusCode());
        assertOAuthError(400, "server_error", post("token", "rowonly:rowsecret", "grant_type=client_credentials"));
    }

    @Test
    void thePasswordGrantAuthenticatesAValidOwner() throws Exception {
        // The owner with the right password passes and the grant ends at the same server_error.
        assertOAuthError(400, "server_error", post("token", "pw:pwsecret", "grant_type=password&username=owner&password=ownerpw"));
    }
}
