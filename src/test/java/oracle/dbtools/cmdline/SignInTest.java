package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sign-in through {@code serve}: the form, its check with a user of the credentials file, the
 * session cookie, sign-out, and the landing page of the database tools.
 */
class SignInTest {

    @TempDir
    static Path dir;
    static Path conf;
    static Program program;
    Server server;

    @BeforeAll
    static void user() throws Exception {
        conf = dir.resolve("conf");
        program = new Program(dir);
        program.options.add("-Doracle.jdbc.standin.dir=" + dir.resolve("db"));
        assertEquals(0, program.run("secret\nsecret\n", "--config", conf.toString(), "user", "admin", "System Administrator").status());
    }

    @AfterEach
    void stop() throws InterruptedException {
        server.close();
        program.options.removeIf(option -> !option.startsWith("-Doracle.jdbc.standin.dir="));
    }

    void serve(String... settings) throws Exception {
        for (String setting : settings) {
            program.options.add("-D" + setting);
        }
        server = new Server(program, conf);
    }

    /** The form: its CSRF token and the status cookie that holds it. */
    String[] form(String query) throws Exception {
        HttpResponse<String> form = server.get("/ords/sign-in/" + query, null);
        assertEquals(200, form.statusCode(), form.body());
        String csrf = form.headers().firstValue("CSRF-Token").orElseThrow();
        assertTrue(form.body().contains("name=\"csrf_token\" value=\"" + csrf + "\"") && form.body().contains("name=\"j_password\""), form.body());
        return new String[] { csrf, cookie(form, "__sign_on_status__") };
    }

    HttpResponse<String> check(String cookie, String user, String password, String csrf) throws Exception {
        String body = "j_username=" + user + "&j_password=" + password + (csrf == null ? "" : "&csrf_token=" + URLEncoder.encode(csrf, StandardCharsets.UTF_8));
        HttpRequest.Builder request = server.request("/ords/sign-in/check", null).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        return server.send(cookie == null ? request : request.header("Cookie", cookie));
    }

    static String cookie(HttpResponse<String> response, String name) {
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
        assertEquals(303, signedIn.statusCode(), signedIn.body());
        assertEquals("http://localhost:" + server.port + "/ords/sign-in/success", signedIn.headers().firstValue("Location").orElseThrow());
        String session = cookie(signedIn, "__ords_sid__");

        assertEquals(200, get("/ords/_/conf", session).statusCode(), "the role System Administrator, from the session alone");
        assertEquals(401, server.get("/ords/_/conf", null).statusCode());

        HttpResponse<String> signOut = get("/ords/sign-out", session);
        assertEquals(302, signOut.statusCode());
        assertEquals("http://localhost:" + server.port + "/ords/signed-out/", signOut.headers().firstValue("Location").orElseThrow());
        HttpResponse<String> signedOut = get("/ords/signed-out/", session);
        assertEquals(200, signedOut.statusCode());
        assertTrue(signedOut.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("__ords_sid__=;") && c.contains("Max-Age=0")));
    }

    @Test
    void aWrongPasswordLeadsBackToTheFormWithItsMessageAndAWrongOrMissingTokenOrCookieIsRefused() throws Exception {
        serve();
        String[] form = form("");
        HttpResponse<String> wrong = check(form[1], "admin", "wrong", form[0]);
        assertEquals(302, wrong.statusCode());
        assertEquals("http://localhost:" + server.port + "/ords/sign-in/?r=sign-in/success&username=admin", wrong.headers().firstValue("Location").orElseThrow());
        HttpResponse<String> again = get("/ords/sign-in/?r=sign-in/success", cookie(wrong, "__sign_on_msg__"));
        assertTrue(again.body().contains("<p class=\"error\">The username or password is not valid</p>"), again.body());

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
        serve("security.signin.redirectScope=tenant");
        assertTrue(form("?r=_sdw/").length == 2);
        assertTrue(server.get("/ords/sign-in/?r=_sdw/", null).body().contains("<title>Sign In to the Database Tools</title>"));
        HttpResponse<String> outside = server.get("/ords/sign-in/?r=/other/", null);
        assertEquals(400, outside.statusCode());
        assertTrue(outside.body().contains("the redirect location it names is not permitted"), outside.body());
        stop();

        serve();
        form("?r=/other/");
        assertEquals(400, server.get("/ords/sign-in/?r=http://elsewhere.example/", null).statusCode());
    }

    @Test
    void theLandingPageIsServedOnlyWithItsThreeSettingsOn() throws Exception {
        serve();
        HttpResponse<String> off = server.get("/ords/sql-developer", null);
        assertEquals(404, off.statusCode());
        assertTrue(off.body().contains("This service is disabled"), off.body());
        stop();

        serve("feature.sdw=true", "restEnabledSql.active=true", "database.api.enabled=true");
        HttpResponse<String> on = server.get("/ords/sql-developer", null);
        assertEquals(200, on.statusCode());
        assertTrue(on.body().contains("data-suffix-defined=\"false\"") && on.body().contains("href=\"sign-in/?r=_sdw/\""), on.body());
    }
}
