/*
 * Tests build a ConfigurationContext over a temporary folder or a local HTTP server and check
 * which source supplies each global setting. The local cases write XML property files with the xml
 * helper and read them back through globalSettings(). Those cases show that global/settings.xml
 * beats defaults.xml, that overrides beat the file and that wallet secrets beat the file. Each
 * test builds a fresh context, and the one test that writes values checks them again through
 * refresh(). The remote case serves one fixed JSON body and picks the HTTP status from the end of
 * the request path, so a single server covers success, 401 and 404.
 */
package oracle.dbtools.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.fs.LocalConfiguration;
import oracle.dbtools.conf.remote.RemoteConfigurationAuthenticationException;
import oracle.dbtools.conf.remote.RemoteConfigurationException;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The configuration folder rules the program starts from, driven the way the command line builds
 * its context: {@code ConfigurationContext.builder().override(...).using(uri).build()}.
 */
class ConfigurationContextTest {

    /**
     * JUnit gives each test a new empty directory, so files written by one test never reach
     * another test's context.
     */
    @TempDir
    Path folder;

    /**
     * Writes alternating keys and values as a Properties XML file, creating parent folders first
     * so that paths like global/settings.xml work in an empty folder. The arguments must come in
     * pairs: with three arguments the loop reads pairs[3] and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void xml(final Path file, final String... pairs) throws IOException {
        final Properties props = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            props.setProperty(pairs[i], pairs[i + 1]);
        }
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            props.storeToXML(out, null);
        }
    }

    /**
     * Builds the context the way the command line does, with the overrides applied over whatever
     * the folder's files hold.
     */
    private ConfigurationContext context(final Map<String, String> overrides) {
        return ConfigurationContext.builder().override(overrides).using(folder.toUri()).build();
    }

    @Test
    void globalSettingsWinOverLegacyDefaultsAndNoFileGivesEmptySettings() throws IOException {
        // Only defaults.xml exists at this point, so its values are what globalSettings returns.
        xml(folder.resolve("defaults.xml"), "a", "legacy", "b", "legacy");
        assertEquals("legacy", context(Map.of()).globalSettings().get("a"), "defaults.xml is the fallback");

        // Once settings.xml is written, a newly built context reads it instead, so b, which only
        // defaults.xml holds, now comes back null rather than "legacy".
        xml(folder.resolve("global/settings.xml"), "a", "global");
        final Configuration conf = context(Map.of()).globalSettings();
        assertEquals("global", conf.get("a"));
        assertNull(conf.get("b"), "the legacy file is not merged in once settings.xml exists");

        // A folder that does not exist still gives LOCAL state and settings with no property
        // names, rather than an error.
        final ConfigurationContext missing = ConfigurationContext.builder()
                .using(folder.resolve("absent").toUri()).build();
        assertEquals(ConfigurationContext.ConfigurationState.LOCAL, missing.state());
        assertFalse(missing.globalSettings().propertyNames().iterator().hasNext());
    }

    @Test
    void systemPropertyOverridesWinOverTheFile() throws IOException {
        xml(folder.resolve("global/settings.xml"), "a", "file", "b", "file");
        // A Properties object shaped like the system properties is passed as the overrides; only a
        // is overridden, so b still comes from the file.
        final Properties system = new Properties();
        system.setProperty("a", "system");
        final Configuration conf = context(Maps.asMap(system)).globalSettings();
        assertEquals("system", conf.get("a"));
        assertEquals("file", conf.get("b"));
    }

    @Test
    void setAndRemoveRewriteGlobalSettingsSeenAfterRefresh() throws IOException {
        // defaults.xml holds "kept", yet the file written below must hold only a, so writing to
        // global/settings.xml does not copy the legacy values across.
        xml(folder.resolve("defaults.xml"), "kept", "legacy");
        final ConfigurationContext ctx = context(Map.of());
        // The cast holds because a folder URI gives a local configuration, whose set and remove
        // write through to disk.
        final LocalConfiguration local = (LocalConfiguration) ctx.globalSettings();

        local.set("a", "1");
        local.set("b", "2");
        // Setting b and then removing it checks that remove rewrites the file as well as set.
        local.remove("b");

        final Properties written = new Properties();
        // Reads the file straight from disk rather than through the context, so the assertion sees
        // exactly what was written.
        try (java.io.InputStream in = Files.newInputStream(folder.resolve("global/settings.xml"))) {
            written.loadFromXML(in);
        }
        assertEquals(Map.of("a", "1"), Maps.asMap(written));
        // The written value is also checked through refresh(), which reads the folder again after
        // the writes.
        assertEquals("1", ctx.refresh().globalSettings().get("a"));
    }

    @Test
    void malformedSettingsFileFailsWithIOException() throws IOException {
        Files.createDirectories(folder.resolve("global"));
        // The XML stops in the middle of an attribute, and building the context or reading its
        // settings must report this as an IOException.
        Files.writeString(folder.resolve("global/settings.xml"), "<properties><entry key=");
        assertThrows(IOException.class, () -> context(Map.of()).globalSettings());
    }

    @Test
    void defaultWalletSecretsWinOverTheFile() throws IOException {
        xml(folder.resolve("global/settings.xml"), "db.password", "fromfile", "other", "file");
        // The wallet sits at global/wallet/cwallet.sso beside settings.xml; its db.password
        // shadows the file's value through both getPassword and plain get, while "other" keeps the
        // file's value.
        Files.createDirectories(folder.resolve("global/wallet"));
        try (OutputStream out = Files.newOutputStream(folder.resolve("global/wallet/cwallet.sso"))) {
            Wallet.builder().set("db.password", "fromwallet".toCharArray()).build().write(out);
        }
        final Configuration conf = context(Map.of()).globalSettings();
        assertEquals("fromwallet", conf.getPassword("db.password"));
        assertEquals("fromwallet", conf.get("db.password"));
        assertEquals("file", conf.get("other"));
    }

    @Test
    void remoteConfigurationIsReadAndItsErrorsAreTold() throws IOException {
        // Port 0 lets the operating system pick a free port, which is read back from getAddress()
        // to build the base URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = "{\"name\":\"x\",\"settings\":{\"a\":\"remote\",\"b\":\"remote\"},\"links\":[]}"
                    .getBytes(StandardCharsets.UTF_8);
            // Example: /conf/401 gives 401, /conf/404 gives 404, and any other path, such as
            // /conf/ok, gives 200 with the JSON body.
            final int status = path.endsWith("401") ? 401 : path.endsWith("404") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // A length of -1 sends no body, so the error statuses go out with headers only.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/conf/";
            // The override set on the builder wins over the remote value of a, while b has no
            // override and shows the remote value.
            final ConfigurationContext ok = ConfigurationContext.builder().override("a", "override")
                    .using(URI.create(base + "ok")).build();
            assertEquals(ConfigurationContext.ConfigurationState.REMOTE, ok.state());
            assertEquals("override", ok.globalSettings().get("a"));
            assertEquals("remote", ok.globalSettings().get("b"));

            // A 401 must arrive as the authentication subtype and a 404 as the general remote
            // exception but not the authentication one, which lets a catch block tell the two
            // apart.
            final IOException denied = assertThrows(IOException.class,
                    () -> ConfigurationContext.builder().using(URI.create(base + "401")).build().globalSettings());
            assertTrue(denied instanceof RemoteConfigurationAuthenticationException, denied.toString());

            final IOException missing = assertThrows(IOException.class,
                    () -> ConfigurationContext.builder().using(URI.create(base + "404")).build().globalSettings());
            assertTrue(missing instanceof RemoteConfigurationException, missing.toString());
            assertFalse(missing instanceof RemoteConfigurationAuthenticationException, missing.toString());
        } finally {
            // stop(0) runs in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
