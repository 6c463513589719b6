/*
 * Drives sign-in against a running serve process over HTTP. A test first gets the form, whose CSRF
 * token arrives both as a header and as a hidden field, then posts the check with the status
 * cookie and the token. A good check sets the __ords_sid__ session cookie, which later requests
 * send back in place of credentials. The last test serves a second, installed configuration over
 * HTTPS and starts sessions from a signed token exchange and from a bearer access token. The user
 * admin is made once for all tests, and the -D settings a test adds are removed after it.
 */
package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.signin.SignInTokensTest;

/**
 * Sign-in through {@code serve}: the form, its check with a user of the credentials file, the
 * session cookie, sign-out, the landing page of the database tools, and the sessions that a signed
 * token or an access token starts.
 */
class SignInTest {

    @TempDir
    static Path dir;
    /**
     * conf and program are shared by all tests, while each test starts its own Server.
     */
    static Path conf;
    static Program program;
    Server server;

    @BeforeAll
    static void user() throws Exception {
        conf = dir.resolve("conf");
        program = new Program(dir);
        program.options.add("-Doracle.jdbc.standin.dir=" + dir.resolve("db"));
        // admin is made once, with the role that may read /ords/_/conf. Its password secret goes
        // to standard input twice.
        assertEquals(0, program.run("secret\nsecret\n", "--config", conf.toString(), "user", "admin", "System Administrator").status());
    }

    @AfterEach
    void stop() throws InterruptedException {
        server.close();
        // Every option except the database folder option is dropped, so the -D settings one test
        // adds do not reach the next test's server.
        program.options.removeIf(option -> !option.startsWith("-Doracle.jdbc.standin.dir="));
    }

    void serve(String... settings) throws Exception {
        // Each setting becomes a system property of the serve process, so it must be added before
        // Server starts that process.
        for (String setting : settings) {
            program.options.add("-D" + setting);
        }
        server = new Server(program, conf);
    }

    /** The form: its CSRF token and the status cookie that holds it. */
    String[] form(String query) throws Exception {
        HttpResponse<String> form = server.get("/ords/sign-in/" + query, null);
        assertEquals(200, form.statusCode(), form.body());
        // The header's token must equal the form's hidden csrf_token field, and the form must also
        // carry the password field.
        String csrf = form.headers().firstValue("CSRF-Token").orElseThrow();
        assertTrue(form.body().contains("name=\"csrf_token\" value=\"" + csrf + "\"") && form.body().contains("name=\"j_password\""), form.body());
        return new String[] { csrf, cookie(form, "__sign_on_status__") };
    }

    HttpResponse<String> check(String cookie, String user, String password, String csrf) throws Exception {
        // Only the CSRF token is URL-encoded, so user and password must be plain form-safe text. A
        // null token leaves the field out and a null cookie leaves the Cookie header out, which
        // the refusal cases rely on.
        String body = "j_username=" + user + "&j_password=" + password + (csrf == null ? "" : "&csrf_token=" + URLEncoder.encode(csrf, StandardCharsets.UTF_8));
        HttpRequest.Builder request = server.request("/ords/sign-in/check", null).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        return server.send(cookie == null ? request : request.header("Cookie", cookie));
    }

    static String cookie(HttpResponse<String> response, String name) {
        // Keeps only name=value, the part before the first semicolon, ready to send in a Cookie
        // header. For example, __ords_sid__=abc; Path=/ords/ gives __ords_sid__=abc. The test
        // fails when no such cookie is set.
        return response.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith(name + "=")).map(c -> c.split(";")[0]).findFirst()
                .orElseThrow(() -> new AssertionError("no cookie " + name + " in " + response.headers()));
    }

    HttpResponse<String> get(String path, String cookie) throws Exception {
        return server.send(server.request(path, null).header("Cookie", cookie));
    }

    @Test
    void aUserSignsInWithTheFormItsSessionCookieCarriesItsRoleAndSignOutEndsIt() throws Exception {
        serve();
        String[] form = form("");
        HttpResponse<String> signedIn = check(form[1], "admin", "secret", form[0]);
        // 303 sends the browser on to the success page, with an absolute URL built from the
        // server's host and port.
        assertEquals(303, signedIn.statusCode(), signedIn.body());
        assertEquals("http://localhost:" + server.port + "/ords/sign-in/success", signedIn.headers().firstValue("Location").orElseThrow());
        String session = cookie(signedIn, "__ords_sid__");

        // 200 with the cookie and 401 without it show that the session alone carries admin's role.
        assertEquals(200, get("/ords/_/conf", session).statusCode(), "the role System Administrator, from the session alone");
        assertEquals(401, server.get("/ords/_/conf", null).statusCode());

        HttpResponse<String> signOut = get("/ords/sign-out", session);
        assertEquals(302, signOut.statusCode());
        assertEquals("http://localhost:" + server.port + "/ords/signed-out/", signOut.headers().firstValue("Location").orElseThrow());
        // The signed-out page clears the session cookie by setting it empty with Max-Age=0.
        HttpResponse<String> signedOut = get("/ords/signed-out/", session);
        assertEquals(200, signedOut.statusCode());
        assertTrue(signedOut.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("__ords_sid__=;") && c.contains("Max-Age=0")));
    }

    @Test
    void atTheRootContextASignInGetsItsSessionCookieForThePathSlash() throws Exception {
        // With the context path /, every path drops its /ords prefix, and the session cookie's
        // Path is / as well.
        server = new Server(program, conf, "--context-path", "/");
        HttpResponse<String> form = server.get("/sign-in/", null);
        assertEquals(200, form.statusCode(), form.body());
        String csrf = form.headers().firstValue("CSRF-Token").orElseThrow();
        HttpRequest.Builder check = server.request("/sign-in/check", null).header("Content-Type", "application/x-www-form-urlencoded")
                .header("Cookie", cookie(form, "__sign_on_status__")).POST(HttpRequest.BodyPublishers.ofString(
                        "j_username=admin&j_password=secret&csrf_token=" + URLEncoder.encode(csrf, StandardCharsets.UTF_8)));
        HttpResponse<String> signedIn = server.send(check);
        assertEquals(303, signedIn.statusCode(), signedIn.body());
        assertTrue(signedIn.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("__ords_sid__=") && c.contains("Path=/;")),
                signedIn.headers().toString());
    }

    @Test
    void theSuccessPageASignInWithoutRedirectLandsOnAnswersAndAPageNamedByItsFileRedirectsToItsAddress() throws Exception {
        serve();
        HttpResponse<String> success = server.get("/ords/sign-in/success", null);
        assertEquals(200, success.statusCode(), success.body());
        String signIn = "http://localhost:" + server.port + "/ords/sign-in/";
        // Each page named by its file answers 301 to its address without .html: index.html goes to
        // the form itself and success.html to success.
        for (String[] redirect : new String[][] { { "index.html", "" }, { "success.html", "success" } }) {
            HttpResponse<String> moved = server.get("/ords/sign-in/" + redirect[0], null);
            assertEquals(301, moved.statusCode(), redirect[0]);
            assertEquals(signIn + redirect[1], moved.headers().firstValue("Location").orElseThrow());
        }
    }

    @Test
    void aWrongPasswordLeadsBackToTheFormWithItsMessageAndAWrongOrMissingTokenOrCookieIsRefused() throws Exception {
        serve();
        String[] form = form("");
        HttpResponse<String> wrong = check(form[1], "admin", "wrong", form[0]);
        // A wrong password brings no error status but a 302 back to the form. The redirect keeps
        // the default target sign-in/success in r and the user name, and the __sign_on_msg__
        // cookie carries the reason shown on the next form.
        assertEquals(302, wrong.statusCode());
        assertEquals("http://localhost:" + server.port + "/ords/sign-in/?r=sign-in/success&username=admin", wrong.headers().firstValue("Location").orElseThrow());
        HttpResponse<String> again = get("/ords/sign-in/?r=sign-in/success", cookie(wrong, "__sign_on_msg__"));
        assertTrue(again.body().contains("<p class=\"error\">The username or password is not valid</p>"), again.body());

        // A token that does not match and a missing token are both refused with 400, even with the
        // right password. A right token without the status cookie is refused the same way.
        for (String csrf : new String[] { "not" + form[0], null }) {
            HttpResponse<String> refused = check(form[1], "admin", "secret", csrf);
            assertEquals(400, refused.statusCode());
            assertTrue(refused.body().contains("its CSRF token is missing or does not match"), refused.body());
        }
        HttpResponse<String> noCookie = check(null, "admin", "secret", form[0]);
        assertEquals(400, noCookie.statusCode());
        assertTrue(noCookie.body().contains("the sign-in status cookie was not present"), noCookie.body());
    }

    @Test
    void theRedirectStaysWithinTheOriginOrWithTheTenantScopeWithinTheContextPath() throws Exception {
        // Under the tenant scope, a relative target such as _sdw/ is allowed and gives the
        // database tools' sign-in title. /other/, which lies outside the context path, is refused.
        serve("security.signin.redirectScope=tenant");
        assertTrue(form("?r=_sdw/").length == 2);
        assertTrue(server.get("/ords/sign-in/?r=_sdw/", null).body().contains("<title>Sign In to the Database Tools</title>"));
        HttpResponse<String> outside = server.get("/ords/sign-in/?r=/other/", null);
        assertEquals(400, outside.statusCode());
        assertTrue(outside.body().contains("the redirect location it names is not permitted"), outside.body());
        stop();

        // Under the default scope, /other/ on the same origin passes, since form asserts a 200. An
        // absolute URL naming another host still answers 400.
        serve();
        form("?r=/other/");
        assertEquals(400, server.get("/ords/sign-in/?r=http://elsewhere.example/", null).statusCode());
    }

    @Test
    void theLandingPageIsServedOnlyWithItsThreeSettingsOn() throws Exception {
        serve();
        // Without feature.sdw, restEnabledSql.active and database.api.enabled, the landing page is
        // a 404 saying the service is disabled.
        HttpResponse<String> off = server.get("/ords/sql-developer", null);
        assertEquals(404, off.statusCode());
        assertTrue(off.body().contains("This service is disabled"), off.body());
        stop();

        serve("feature.sdw=true", "restEnabledSql.active=true", "database.api.enabled=true");
        HttpResponse<String> on = server.get("/ords/sql-developer", null);
        assertEquals(200, on.statusCode());
        // The page links to the form with r=_sdw/, so signing in there leads on to the database
        // tools.
        assertTrue(on.body().contains("data-suffix-defined=\"false\"") && on.body().contains("href=\"sign-in/?r=_sdw/\""), on.body());
    }

    /**
     * Sends one chosen header, such as Origin, Cookie or Authorization, besides the content type.
     */
    HttpResponse<String> post(String path, String header, String value, String contentType, String body) throws Exception {
        return server.send(server.request(path, null).header(header, value).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /**
     * On the stand-in that {@code install} made, under the pool of the REST enabled schema HR, its
     * database named as a PDB with the service name suffix, served over HTTPS.
     */
    @Test
    void aSignedTokenOrAnAccessTokenStartsASessionWithTheRolesTheyGrant() throws Exception {
        Path adb = dir.resolve("adb");
        Path params = Files.writeString(dir.resolve("lockdown.properties"), "pdb.disable.lockdown=false\n");
        // Answers to install's prompts go in on standard input, one per line. The parameter file
        // adds one more install setting, and logs go under logs.
        assertEquals(0, program.run("localhost\n1521\n1\npdb1.adb\n1\npubpw\npubpw\nSYS\nsyspw\nsyspw\n2\n5\n2\n", "--config", adb.toString(),
                "install", "--parameterFile", params.toString(), "--logDir", dir.resolve("logs").toString()).status());
        // HR is REST-enabled in pdb1.adb with pattern hr, so its paths start with /ords/hr/.
        program.admin("pdb1.adb", "create user HR identified by hr",
                "insert into ORDS_METADATA.ORDS_SCHEMAS (PARSING_SCHEMA, PATTERN) values ('HR', 'hr')", "commit");
        Properties pool = new Properties();
        pool.putAll(Map.of("db.hostname", "localhost", "db.port", "1521", "db.servicename", "pdb1.adb", "db.username", "HR", "db.password", "hr"));
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(adb.resolve("databases/hr")).resolve("pool.xml"))) {
            pool.storeToXML(out, null);
        }
        KeyPair keys = SignInTokensTest.keys();
        // The encryption key is 16 bytes and the MAC key 64 bytes, both in URL-safe Base64. The
        // same values are given to accessToken, so the tokens it makes match what the server
        // expects.
        String encryption = Base64.getUrlEncoder().encodeToString("sixteen byte key".getBytes(StandardCharsets.UTF_8));
        String mac = Base64.getUrlEncoder().encodeToString(new byte[64]);
        // The public key verifies the signed tokens. db.serviceNameSuffix lets the path segment
        // pdb1 address the database pdb1.adb.
        for (String setting : new String[] { "security.jwt.publicKey=" + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()),
                "security.generate.token.enabled=true", "db.serviceNameSuffix=.adb", "security.crypto.enc.password=" + encryption,
                "security.crypto.mac.password=" + mac, "restEnabledSql.active=true" }) {
            program.options.add("-D" + setting);
        }
        // --secure makes the server use https with a certificate of its own, which Server.send
        // accepts.
        server = new Server(program, adb, "--secure");
        String origin = "https://localhost:" + server.port;
        String sql = "/ords/hr/pdb1/_/sql";
        long now = System.currentTimeMillis();
        // exp lies 60 seconds after now, in epoch seconds, and %s takes the role name:
        // CONSOLE_ADMIN or OTHER below.
        String claims = "{\"sub\":\"alice\",\"iat\":NOW,\"exp\":" + (now / 1000 + 60) + ",\"roles\":[{\"name\":\"%s\"}]}";
        String form = "application/x-www-form-urlencoded";
        // The exchange form names the session grant type and the SQL endpoint as target_uri. The
        // token goes last, after code=.
        String exchange = "grant_type=" + URLEncoder.encode("https://oracle.com/rest/grant-type/session", StandardCharsets.UTF_8) + "&target_uri="
                + URLEncoder.encode(origin + sql, StandardCharsets.UTF_8) + "&code=";

        HttpResponse<String> exchanged = post("/ords/hr/pdb1/sign-in/exchange", "Origin", origin, form,
                exchange + SignInTokensTest.signed(keys, String.format(claims, "CONSOLE_ADMIN"), now / 1000));
        // A token with role CONSOLE_ADMIN gets a 303 to target_uri and a session cookie that lets
        // a statement run. The same post without the cookie gets 401.
        assertEquals(303, exchanged.statusCode(), exchanged.body());
        assertEquals(origin + sql, exchanged.headers().firstValue("Location").orElseThrow());
        assertEquals(200, post(sql, "Cookie", cookie(exchanged, "__ords_sid__"), "application/sql", "select 1 from dual").statusCode());
        assertEquals(401, post(sql, "Accept", "*/*", "application/sql", "select 1 from dual").statusCode());
        // A token with role OTHER is sent to the landing page with error sso_access_denied instead
        // of to target_uri.
        HttpResponse<String> denied = post("/ords/hr/pdb1/sign-in/exchange", "Origin", origin, form,
                exchange + SignInTokensTest.signed(keys, String.format(claims, "OTHER"), now / 1000));
        assertEquals(origin + "/ords/sql-developer?error=sso_access_denied", denied.headers().firstValue("Location").orElseThrow());
        // A request with no Origin header and a malformed token a.b.c is refused with 400.
        HttpResponse<String> noOrigin = post("/ords/hr/pdb1/sign-in/exchange", "Accept", "*/*", form, exchange + "a.b.c");
        assertEquals(400, noOrigin.statusCode());
        assertTrue(noOrigin.body().contains("The token exchange request lacks a required parameter"), noOrigin.body());

        // The token endpoint takes a bearer access token with an empty form. It answers JSON
        // naming the URL to go on to and sets a session cookie.
        HttpResponse<String> token = post("/ords/hr/pdb1/sign-in/token", "Authorization",
                "Bearer " + SignInTokensTest.accessToken(encryption, mac, now, "bob", "SQL Developer"), form, "");
        assertEquals(200, token.statusCode(), token.body());
        assertEquals("{\"redirect_url\":\"" + origin + sql + "\"}", token.body());
        assertEquals(200, post(sql, "Cookie", cookie(token, "__ords_sid__"), "application/sql", "select 1 from dual").statusCode());
        // A token made 600000 ms, ten minutes, before now is rejected with 401 and an
        // invalid_token error.
        HttpResponse<String> expired = post("/ords/hr/pdb1/sign-in/token", "Authorization",
                "Bearer " + SignInTokensTest.accessToken(encryption, mac, now - 600_000, "bob", "SQL Developer"), form, "");
        assertEquals(401, expired.statusCode());
        assertTrue(expired.body().startsWith("{\"error\":\"invalid_token\""), expired.body());
    }
}
