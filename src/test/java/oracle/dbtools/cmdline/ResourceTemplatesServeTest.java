/*
 * Starts the server once on an installed configuration and checks what it serves over HTTP. The
 * checks cover the module API, each handler type with paging, filters, ETags and CORS, the
 * statistics and static pages, and OAuth clients, tokens, approved codes and scopes. serve
 * prepares the database, the settings, the base-path mapping and the user dev, starts the Server
 * and then posts the module demo. All tests share that server and database, and modules they add
 * stay, so each test uses its own module name and prefix. module, client, token, cookies and post
 * wrap requests that tests repeat.
 */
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
 * The resource templates runtime served from the program's start: a legacy configuration folder
 * (made by {@code install}, with the pools {@code apex}, {@code apex_rt} and {@code apex_al} in
 * {@code conf/}), {@code resource.templates.enabled=true} and an OAuth token lifetime of 600
 * seconds, reached through a base path that {@code map-url} maps to the pool {@code apex} and an
 * APEX workspace of the schema HR.
 */
class ResourceTemplatesServeTest {

    /**
     * One folder for the class, holding the program, the database folder db and the configuration
     * conf.
     */
    @TempDir
    static Path dir;

    /**
     * Null until serve has started it, which stop checks.
     */
    static Server server;

    @BeforeAll
    static void serve() throws Exception {
        Program program = new Program(dir);
        // Added before admin and install run, so that the database folder option is in place for
        // every later step.
        program.options.add("-Doracle.jdbc.standin.dir=" + dir.resolve("db"));
        // rest names the same database here and in install. HR owns EMP with three rows, and the
        // three other users are the pool users set below; only the user of apex_rt is granted
        // select on EMP.
        program.admin("rest", "create user HR identified by hr", "create user APEX_PUBLIC_USER identified by pw", "create user APEX_REST_PUBLIC_USER identified by pw",
                "create user APEX_LISTENER identified by pw", "create table HR.EMP (id number primary key, name varchar2(30))",
                "insert into HR.EMP values (1, 'ann'), (2, 'bob'), (3, 'cid')", "grant select on HR.EMP to APEX_REST_PUBLIC_USER");
        Path conf = dir.resolve("conf");
        program.install(conf, "rest");
        // Reads the installed defaults.xml in properties XML form so that its entries can be
        // written back together with three more.
        Properties defaults = new Properties();
        try (InputStream in = Files.newInputStream(conf.resolve("defaults.xml"))) {
            defaults.loadFromXML(in);
        }
        Map<String, String> settings = new HashMap<>();
        defaults.stringPropertyNames().forEach(name -> settings.put(name, defaults.getProperty(name)));
        // putAll runs after the copy, so these three replace any installed values. The 600-second
        // lifetime is what aTokenLastsTheConfiguredLifetime expects.
        settings.putAll(Map.of("resource.templates.enabled", "true", "security.verifySSL", "false", "security.oauth.tokenLifetime", "600"));
        Program.settings(conf.resolve("defaults.xml"), settings);
        // Each pool file gets the user created for it above; the greeting test reads two of these
        // names back.
        Program.settings(conf.resolve("conf/apex.xml"), Map.of("db.username", "APEX_PUBLIC_USER", "db.password", "pw"));
        Program.settings(conf.resolve("conf/apex_rt.xml"), Map.of("db.username", "APEX_REST_PUBLIC_USER", "db.password", "pw"));
        Program.settings(conf.resolve("conf/apex_al.xml"), Map.of("db.username", "APEX_LISTENER", "db.password", "pw"));
        // Maps the base path /ws to the pool apex for schema HR and workspace 12, which is why
        // every URL below begins with /ords/ws.
        Program.Run map = program.run("", "--config", conf.toString(), "map-url", "--type", "base-path", "--schema-name", "HR",
                "--workspace-id", "12", "/ws", "apex");
        assertEquals(0, map.status(), map.err());
        // The password is typed twice on standard input; dev, with these two roles, is the user
        // that every DEV request signs in as.
        Program.Run user = program.run("secret\nsecret\n", "--config", conf.toString(), "user", "dev", "RESTful Services", "OAuth Client Developer");
        assertEquals(0, user.status(), user.err());
        // The Server starts only once the settings, the mapping and the user exist.
        server = new Server(program, conf);
        // demo has one template per handler type under demo/. emp/ is the default query with an
        // ETag and pages of 2, and origins-allowed names the origin the preflight test sends. The
        // string starts with attributes because module adds the opening tag and namespace.
        HttpResponse<String> demo = module("POST", "", "name=\"demo\" uri-prefix=\"demo/\" published=\"true\" origins-allowed=\"http://example.com\">"
                + "<template pattern=\"emp/\"><etag/><handler security-constraint=\"none\" page-size=\"2\"><content>" + EMP + "</content></handler></template>"
                + "<template pattern=\"csv/\"><handler type=\"csv/query\" security-constraint=\"none\"><content>" + EMP + "</content></handler></template>"
                + "<template pattern=\"one/{id}\"><handler type=\"json/query;type=single\" security-constraint=\"none\"><content>"
                + "select id, name from emp where id = :id</content></handler></template>"
                + "<template pattern=\"feed/\"><handler type=\"json/query;type=feed\" security-constraint=\"none\"><content>" + EMP + "</content></handler></template>"
                + "<template pattern=\"lob/{id}\"><handler type=\"resource/lob\" security-constraint=\"none\"><content>"
                + "select 'text/plain', name from emp where id = :id</content></handler></template>"
                + "<template pattern=\"plsql/\"><handler type=\"plsql/block\" method=\"POST\" security-constraint=\"none\"><content>"
                + "begin null; end;</content></handler></template>");
        assertEquals(201, demo.statusCode(), demo.body());
        // The 201 answer's Location header is the new module's URL; its last segment is the module
        // id.
        demoModule = demo.headers().firstValue("Location").orElseThrow();
    }

    /**
     * Ordered by id so that pages and CSV lines come in a fixed order.
     */
    static final String EMP = "select id, name from emp order by id";

    /** The location of the module {@code demo}, a template for each handler type */
    static String demoModule;

    /**
     * dev's name and password in the name:password form that server.request takes; passing null
     * instead sends no credentials.
     */
    static final String DEV = "dev:secret";

    /** Sends a module document of the code's module media type to the module API. */
    static HttpResponse<String> module(String method, String path, String module) throws Exception {
        // path is empty to create by POST, or a module id to change by PUT. module is the rest of
        // the opening tag plus the content, closed here by the end tag.
        return server.send(server.request("/ords/ws/rt/modules/" + path, DEV).header("Content-Type", "application/vnd.oracle.apex+xml")
                .method(method, HttpRequest.BodyPublishers.ofString("<module xmlns=\"http://xmlns.oracle.com/apex/resource-template\" "
                        + module + "</module>")));
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    @Test
    void aClientDeveloperMakesAClientAndListsIt() throws Exception {
        // A client without scopes is enough to be listed.
        String[] client = client("Client", "");
        HttpResponse<String> clients = server.get("/ords/ws/oauth2/clients/", DEV);
        assertEquals(200, clients.statusCode(), clients.body());
        // The listing carries the clientId that client parsed from the creation answer; without
        // credentials the listing is 401.
        assertTrue(clients.body().contains("\"name\":\"Client\",\"clientId\":\"" + client[0] + "\""), clients.body());
        assertEquals(401, server.get("/ords/ws/oauth2/clients/", null).statusCode());
    }

    @Test
    void theGreetingAnswersAsTheRESTUserAndTheListenerUser() throws Exception {
        // The greeting needs no credentials; its two names are the users given to the pools
        // apex_rt and apex_al during serve.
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

    @Test
    void theModuleAPICreatesListsChangesAndRemovesAModule() throws Exception {
        HttpResponse<String> created = module("POST", "", "name=\"gone\" uri-prefix=\"gone/\"><template pattern=\"x\">"
                + "<handler security-constraint=\"none\"><content>select 1 a from dual</content></handler></template>");
        assertEquals(201, created.statusCode(), created.body());
        String location = created.headers().firstValue("Location").orElseThrow();
        // The id is whatever follows the last '/' of the location.
        String id = location.substring(location.lastIndexOf('/') + 1);
        HttpResponse<String> list = server.get("/ords/ws/rt/modules/", DEV);
        assertTrue(list.body().contains("\"title\":\"gone\""), list.body());
        // PUT with that id replaces the module; page-size 7 and the new query both show in the
        // module read back.
        HttpResponse<String> changed = module("PUT", id, "name=\"gone\" uri-prefix=\"gone/\" page-size=\"7\"><template pattern=\"x\">"
                + "<handler security-constraint=\"none\"><content>select 2 a from dual</content></handler></template>");
        assertEquals(200, changed.statusCode(), changed.body());
        HttpResponse<String> one = server.get("/ords/ws/rt/modules/" + id, DEV);
        assertTrue(one.body().contains("page-size=\"7\"") && one.body().contains("select 2 a from dual"), one.body());
        // The delete answers 204, and a later read of the same id answers 404.
        assertEquals(204, server.send(server.request("/ords/ws/rt/modules/" + id, DEV).DELETE()).statusCode());
        assertEquals(404, server.get("/ords/ws/rt/modules/" + id, DEV).statusCode());
    }

    @Test
    void aModuleWithAnInvalidURITemplateIsRefused() throws Exception {
        // The template emp/{1x} is refused with 400 and a message naming the URI template.
        HttpResponse<String> refused = module("POST", "", "name=\"bad\"><template pattern=\"emp/{1x}\">"
                + "<handler><content>select 1 a from dual</content></handler></template>");
        assertEquals(400, refused.statusCode(), refused.body());
        assertTrue(refused.body().contains("The URI template is not valid"), refused.body());
    }

    @Test
    void aHandlerWithADeclaredParameterAnswers() throws Exception {
        // The handler declares id, bound by :id. The value 7 from the URL comes back as the string
        // "7", while the number columns of other queries come back as numbers.
        assertEquals(201, module("POST", "", "name=\"named\" uri-prefix=\"named/\" published=\"true\"><template pattern=\"x/{id}\">"
                + "<handler security-constraint=\"none\"><parameter name=\"id\" aliasing=\"id\" />"
                + "<content>select :id a from dual</content></handler></template>").statusCode());
        assertEquals("{\"items\":[{\"a\":\"7\"}]}", server.get("/ords/ws/named/x/7", null).body());
    }

    @Test
    void aHandlerWithoutContentOrAParameterWithoutANameIsRefused() throws Exception {
        // A handler with no content element and a parameter with aliasing but no name are each
        // refused with 400 and their own message.
        HttpResponse<String> empty = module("POST", "", "name=\"empty\" uri-prefix=\"empty/\"><template pattern=\"x\">"
                + "<handler security-constraint=\"none\"></handler></template>");
        assertEquals(400, empty.statusCode(), empty.body());
        assertTrue(empty.body().contains("Must have a content element"), empty.body());
        HttpResponse<String> unnamed = module("POST", "", "name=\"unnamed\" uri-prefix=\"unnamed/\"><template pattern=\"x\">"
                + "<handler security-constraint=\"none\"><parameter aliasing=\"a\"/><content>select 1 a from dual</content></handler></template>");
        assertEquals(400, unnamed.statusCode(), unnamed.body());
        assertTrue(unnamed.body().contains("A name attribute must be supplied"), unnamed.body());
    }

    @Test
    void aTemplateAnswersItsQueryInPagesWithFilters() throws Exception {
        // Pages hold 2 rows and are counted from 0. The first page has ids 1 and 2 and a next link
        // to page=1, and page=1 holds id 3.
        HttpResponse<String> first = server.get("/ords/ws/demo/emp/", null);
        assertEquals("{\"next\":{\"$ref\":\"http://localhost:" + server.port + "/ords/ws/demo/emp/?page=1\"},"
                + "\"items\":[{\"id\":1,\"name\":\"ann\"},{\"id\":2,\"name\":\"bob\"}]}", first.body());
        assertTrue(server.get("/ords/ws/demo/emp/?page=1", null).body().endsWith("\"items\":[{\"id\":3,\"name\":\"cid\"}]}"));
        // q is a URL-encoded JSON filter, {"name":"bob"}, that leaves the one matching row.
        assertTrue(server.get("/ords/ws/demo/emp/?q=%7B%22name%22:%22bob%22%7D", null).body().endsWith("\"items\":[{\"id\":2,\"name\":\"bob\"}]}"));
        // The CSV has no header line; carriage returns are removed so that either line ending
        // passes.
        assertEquals("1,ann\n2,bob\n3,cid\n", server.get("/ords/ws/demo/csv/", null).body().replace("\r", ""));
        // With alt=json the module read by its id is answered as JSON under "module".
        HttpResponse<String> json = server.get("/ords/ws/rt/modules/" + demoModule.substring(demoModule.lastIndexOf('/') + 1) + "?alt=json", DEV);
        assertTrue(json.body().startsWith("{\"module\":{") && json.body().contains("\"pattern\":\"emp/\""), json.body());
    }

    @Test
    void aCSVFieldWithALineBreakIsQuoted() throws Exception {
        // chr(10) puts a line break inside the value, and the CSV quotes that field.
        assertEquals(201, module("POST", "", "name=\"lines\" uri-prefix=\"lines/\" published=\"true\"><template pattern=\"csv/\">"
                + "<handler type=\"csv/query\" security-constraint=\"none\"><content>select 1 id, 'a' || chr(10) || 'b' name from dual</content>"
                + "</handler></template>").statusCode());
        assertEquals("1,\"a\nb\"\n", server.get("/ords/ws/lines/csv/", null).body().replace("\r", ""));
    }

    @Test
    void aTemplateWithAnETagAnswers304ToItsETag() throws Exception {
        // The ETag of a first GET, sent back as If-None-Match, gets 304.
        String etag = server.get("/ords/ws/demo/emp/", null).headers().firstValue("ETag").orElseThrow();
        assertEquals(304, server.send(server.request("/ords/ws/demo/emp/", null).header("If-None-Match", etag)).statusCode());
    }

    @Test
    void thePreflightOfATemplateAllowsItsModulesOrigin() throws Exception {
        // An OPTIONS preflight with Origin and Access-Control-Request-Method; the origin is
        // allowed because the module demo lists it in origins-allowed.
        HttpResponse<String> preflight = server.send(server.request("/ords/ws/demo/emp/", null).header("Origin", "http://example.com")
                .header("Access-Control-Request-Method", "GET").method("OPTIONS", HttpRequest.BodyPublishers.noBody()));
        assertEquals("http://example.com", preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
    }

    @Test
    void theStatisticsAnswerASignedInUser() throws Exception {
        // Statistics need a signed-in user; the error list starts empty.
        assertEquals(401, server.get("/ords/ws/_/statistics/", null).statusCode());
        HttpResponse<String> statistics = server.get("/ords/ws/_/statistics/", DEV);
        assertTrue(statistics.body().contains("\"pages_served\":"), statistics.body());
        assertEquals("{\"items\":[]}", server.get("/ords/ws/_/statistics/errors", DEV).body());
        HttpResponse<String> log = server.get("/ords/ws/_/statistics/log", DEV);
        assertEquals(200, log.statusCode(), log.body());
    }

    @Test
    void eachHandlerTypeAnswersFromTheModulesSQL() throws Exception {
        // single answers the one row as an object without items. feed links each row to a URL
        // built from its id, here 3, and the lob handler uses its first column as the Content-Type
        // and its second as the body.
        assertEquals("{\"id\":2,\"name\":\"bob\"}", server.get("/ords/ws/demo/one/2", null).body());
        assertTrue(server.get("/ords/ws/demo/feed/", null).body().contains("{\"uri\":{\"$ref\":\"http://localhost:" + server.port
                + "/ords/ws/demo/feed/3\"},\"id\":3,\"name\":\"cid\"}"));
        HttpResponse<String> lob = server.get("/ords/ws/demo/lob/3", null);
        assertEquals("cid", lob.body());
        assertTrue(lob.headers().firstValue("Content-Type").orElseThrow().startsWith("text/plain"));
        HttpResponse<String> plsql = server.send(server.request("/ords/ws/demo/plsql/", null).POST(HttpRequest.BodyPublishers.noBody()));
        // The PL/SQL block answers 500 with the database error in its body, and a path under demo/
        // with no template is 404.
        assertTrue(plsql.statusCode() == 500 && plsql.body().contains("ORA-00900"), plsql.body());
        assertEquals(404, server.get("/ords/ws/demo/nothing/", null).statusCode());
    }

    /** Registers a client of the code response type with the scopes and answers its id and secret. */
    static String[] client(String name, String scopes) throws Exception {
        // scopes is placed inside the JSON array as given, so each scope is passed already quoted,
        // as in "\"demo.scope\"".
        HttpResponse<String> made = server.send(server.request("/ords/ws/oauth2/clients/", DEV).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"" + name + "\",\"description\":\"A client\",\"redirectUri\":"
                        + "\"http://localhost/cb\",\"responseType\":\"code\",\"supportEmail\":\"dev@localhost\",\"scopes\":[" + scopes + "]}")));
        // The id and the secret are read from the creation answer, which carries clientId just
        // before clientSecret.
        Matcher client = Pattern.compile("\"clientId\":\"([^\"]+)\",\"clientSecret\":\"([^\"]+)\"").matcher(made.body());
        assertTrue(client.find(), made.body());
        return new String[] { client.group(1), client.group(2) };
    }

    /** Asks the token endpoint for a client credentials token. */
    static HttpResponse<String> token(String[] client) throws Exception {
        // A client credentials grant, sent with the client's id and secret as basic credentials.
        return token(client, "grant_type=client_credentials");
    }

    static HttpResponse<String> token(String[] client, String form) throws Exception {
        return server.send(server.request("/ords/ws/oauth2/token", client[0] + ":" + client[1])
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    @Test
    void aTokenLastsTheConfiguredLifetime() throws Exception {
        // expires_in is the 600 seconds set in serve.
        HttpResponse<String> token = token(client("Lifetime", ""));
        assertTrue(token.body().contains("\"expires_in\":600"), token.body());
    }

    @Test
    void aGrantTheTokenEndpointRefusesAnswersItsOAuthError() throws Exception {
        // The password grant is refused with 400 and an OAuth error body.
        HttpResponse<String> refused = token(client("Refused", ""), "grant_type=password");
        assertEquals(400, refused.statusCode(), refused.body());
        assertTrue(refused.body().startsWith("{\"error\":\"unsupported_grant_type\""), refused.body());
    }

    /** The cookies a response sets, as a request sends them. */
    static String cookies(HttpResponse<String> response) {
        // Each Set-Cookie value is cut at its first ';' to drop the attributes, and the name=value
        // pairs are joined with "; " as a Cookie header sends them.
        return String.join("; ", response.headers().allValues("Set-Cookie").stream().map(c -> c.split(";")[0]).toList());
    }

    static HttpResponse<String> post(String path, String cookie, String form) throws Exception {
        return server.send(server.request(path, null).header("Cookie", cookie).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    @Test
    void anApprovedRequestSendsItsCodeToTheClientWhichTradesItForAToken() throws Exception {
        // The sign-in page sets cookies and a CSRF-Token header. Posting the credentials with that
        // token to check answers the session cookies used below.
        HttpResponse<String> signIn = server.get("/ords/sign-in/", null);
        String session = cookies(post("/ords/sign-in/check", cookies(signIn), "j_username=dev&j_password=secret&csrf_token="
                + signIn.headers().firstValue("CSRF-Token").orElseThrow()));
        String[] client = client("Approved", "");
        // The authorization request sent with the session answers an approval page, whose hidden
        // fields are copied into the form after approval=approve.
        HttpResponse<String> page = server.send(server.request("/ords/ws/oauth2/auth?response_type=code&client_id=" + client[0] + "&state=s", null)
                .header("Cookie", session));
        StringBuilder form = new StringBuilder("approval=approve");
        Matcher field = Pattern.compile("hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page.body());
        while (field.find()) {
            form.append('&').append(field.group(1)).append('=').append(field.group(2));
        }
        HttpResponse<String> approved = post("/ords/ws/oauth2/approval", session, form.toString());
        // The approval must redirect to the client's redirect URI carrying only the code and the
        // state s.
        Matcher code = Pattern.compile("^http://localhost/cb\\?code=([^&]+)&state=s$").matcher(approved.headers().firstValue("Location").orElse(""));
        assertTrue(code.find(), approved.body());
        // The code trades for a bearer token once; a second trade answers 400.
        assertTrue(token(client, "grant_type=authorization_code&code=" + code.group(1)).body().contains("\"token_type\":\"bearer\""));
        // a code is traded once: its session is gone
        assertEquals(400, token(client, "grant_type=authorization_code&code=" + code.group(1)).statusCode());
    }

    @Test
    void aScopesTokenOpensTheModuleItProtects() throws Exception {
        // The handler of secured has no security-constraint, yet without a token it answers 401
        // below.
        assertEquals(201, module("POST", "", "name=\"secured\" uri-prefix=\"secured/\" published=\"true\"><template pattern=\"x\">"
                + "<handler><content>select 1 a from dual</content></handler></template>").statusCode());
        // the scope is written, and reading it back ends at APEX's PL/SQL for its roles
        server.send(server.request("/ords/ws/oauth2/scopes/", DEV).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers
                .ofString("{\"name\":\"demo.scope\",\"title\":\"Demo\",\"description\":\"d\",\"roles\":[],\"modules\":[\"secured\"]}")));
        assertTrue(server.get("/ords/ws/oauth2/scopes/", DEV).body().contains("\"name\":\"demo.scope\""));
        // The mappings list pairs the module secured with the scope, from the modules list of the
        // scope posted above.
        HttpResponse<String> mappings = server.get("/ords/ws/oauth2/mappings/scopes/", DEV);
        assertTrue(mappings.body().contains("\"module\":\"secured\",\"scope\":\"demo.scope\""), mappings.body());
        // The client is given the scope by name, so its client credentials token opens secured/x.
        String[] client = client("Scoped", "\"demo.scope\"");
        HttpResponse<String> token = token(client);
        Matcher bearer = Pattern.compile("\"access_token\":\"([^\"]+)\",\"token_type\":\"bearer\"").matcher(token.body());
        // The server log is added to the message so that a failed token answer shows its cause.
        assertTrue(bearer.find(), token.body() + server.log());
        assertEquals(401, server.get("/ords/ws/secured/x", null).statusCode());
        HttpResponse<String> opened = server.send(server.request("/ords/ws/secured/x", null).header("Authorization", "Bearer " + bearer.group(1)));
        assertEquals("{\"items\":[{\"a\":1}]}", opened.body());
        // A token of a client without the scope gets 403, and a wrong secret gets 401 at the token
        // endpoint.
        Matcher other = Pattern.compile("\"access_token\":\"([^\"]+)\"").matcher(token(client("Unscoped", "")).body());
        assertTrue(other.find());
        assertEquals(403, server.send(server.request("/ords/ws/secured/x", null).header("Authorization", "Bearer " + other.group(1))).statusCode());
        assertEquals(401, token(new String[] { client[0], "wrong" }).statusCode());
        // The approval page for the scoped client lists the scope's title and description.
        HttpResponse<String> approval = server.get("/ords/ws/oauth2/auth?response_type=code&client_id=" + client[0] + "&state=s", DEV);
        assertTrue(approval.body().contains("<li><strong>Demo</strong>: d</li>"), approval.body());
    }

    @Test
    void staticFilesAnswerFromTheirFolderAndThroughTheGateway() throws Exception {
        // The OAuth clients page is served from its folder without credentials.
        HttpResponse<String> clients = server.get("/ords/ws/ui/oauth2/clients/", null);
        assertTrue(clients.statusCode() == 200 && clients.body().contains("<title>OAuth clients</title>"), clients.body());
        // A path under r/ goes to the gateway; it answers 500 here, and the log names the PL/SQL
        // procedure it called.
        HttpResponse<String> apex = server.get("/ords/ws/r/app/img.png", null);
        assertEquals(500, apex.statusCode());
        assertTrue(server.log().contains("wwv_flow_listener.static_resource"), server.log());
        // Signing out redirects, and the signed-out page for r=oc links back to the clients page.
        assertEquals(302, server.get("/ords/ws/sign-out?r=oc", null).statusCode());
        HttpResponse<String> out = server.get("/ords/ws/signed-out?r=oc", null);
        assertTrue(out.body().contains("href=\"ui/oauth2/clients/\""), out.body());
    }
}
