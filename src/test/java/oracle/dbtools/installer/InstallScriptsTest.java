/*
 * Reads the installer's resources through a ClassLoaderResourcesProvider and checks them at three
 * levels. The first is the team order and the script lists, whose arguments are filled from a
 * parameter map. The second is the upgrade version list, written into a temporary folder and made
 * visible by swapping the thread's context class loader. The third is the SQL itself, run through
 * Runner.executeScripts on DriverManager connections whose data folder a system property points at
 * a temporary directory. Both the system property and the context class loader are restored in
 * finally blocks, so later tests see the earlier values.
 */
package oracle.dbtools.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.reflect.ClassLoaderResourcesProvider;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.version.Version;
import oracle.jdbc.OracleDriver;

/**
 * The installer's script resources as the installer reads and runs them: the team order, the
 * script lists with their arguments, the upgrade versions, and the SQL of install, validate and
 * uninstall on the database stand-in.
 */
class InstallScriptsTest {

    /**
     * Shared by all tests; the upgrade test shows that the files it returns follow the thread's
     * context class loader.
     */
    private static final ClassLoaderResources RESOURCES = new ClassLoaderResourcesProvider();

    @Test
    void scriptListsNameTheirScriptsWithTheInstallParametersAsArguments() throws IOException {
        // The "install" action lists one team, core, and an unknown action gives an empty list
        // rather than an error.
        assertEquals(List.of("core"), TeamOrder.getTeamOrderList(RESOURCES, "install"));
        assertEquals(List.of(), TeamOrder.getTeamOrderList(RESOURCES, "no.such.action"));

        // The password holds $ and \, which a regular-expression replacement would treat
        // specially; the assertion checks that it comes through unchanged as the first script's
        // argument.
        final Scripts install = ScriptXML.getInstallScripts(RESOURCES, "core",
                Map.of("user.public.password", "a$1\\b", "product.version", "2.0"), false);
        assertEquals("core/", install.getFolder());
        assertEquals("ords_create_users.sql", install.getScripts().get(0).getName());
        assertEquals(List.of("a$1\\b"), install.getScripts().get(0).getArgs(), "a value is taken as written");
        assertEquals(List.of("2.0"), install.getScripts().get(1).getArgs());
        // With no parameters, the first script's single argument becomes the empty string.
        assertEquals(List.of(""), ScriptXML.getInstallScripts(RESOURCES, "core", Map.of(), false).getScripts().get(0)
                .getArgs(), "a missing parameter gives an empty argument");
        // getMigrationScripts gives null rather than an empty Scripts when core has no file for
        // that action.
        assertNull(ScriptXML.getMigrationScripts(RESOURCES, "core", Map.of()), "no file for the action: no scripts");
    }

    @Test
    void anUpgradeAppliesTheVersionsListedAfterTheInstalledOne(@TempDir final Path dir) throws IOException {
        // Builds db/upgrade under the temporary folder, so a loader rooted there serves the files
        // at the same resource paths as the packaged ones.
        final Path upgrade = Files.createDirectories(dir.resolve("db/upgrade"));
        Files.writeString(upgrade.resolve("versions.xml"), "<versions><version number=\"1.0\"/>"
                + "<version number=\"2.0\"><team>v2/core</team></version>"
                + "<version number=\"3.0\"><team>v3/core</team><team>v3/oauth</team></version></versions>");
        Files.writeString(upgrade.resolve("upgrade_version.xml"),
                "<scripts><script name=\"v.sql\"><arg>VALID</arg><arg>${product.version}</arg></script></scripts>");
        final Map<String, String> params = Map.of("product.version", "3.0");
        final ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // The parent loader is null, so this loader sees only the temporary folder and not the
        // packaged resources on the classpath.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL() }, null)) {
            Thread.currentThread().setContextClassLoader(loader);
            // From 1.0, the later versions 2.0 and 3.0 apply in file order, each with its team
            // folders, and ${product.version} in upgrade_version.xml becomes 3.0.
            final UpgradeVersionsXML from1 = UpgradeVersionsXML.getUpgradeVersions(RESOURCES, params, "1.0");
            assertEquals(List.of("2.0", "3.0"), new ArrayList<>(from1.getVersionFolders().keySet()));
            assertEquals(List.of("v3/core", "v3/oauth"), from1.getVersionFolders().get("3.0"));
            assertEquals(List.of("VALID", "3.0"), from1.getUpdateVersionScripts().getScripts().get(0).getArgs());
            // From 2.0 only 3.0 remains; from 0.9, which the file does not list, nothing applies
            // even though every listed version is higher.
            assertEquals(List.of("3.0"),
                    new ArrayList<>(UpgradeVersionsXML.getUpgradeVersions(RESOURCES, params, "2.0").getVersionFolders().keySet()));
            assertTrue(UpgradeVersionsXML.getUpgradeVersions(RESOURCES, params, "0.9").getVersionFolders().isEmpty(),
                    "a version the file does not list applies none");
        } finally {
            // The loader is restored even when an assertion fails, because the thread goes on to
            // run other tests.
            Thread.currentThread().setContextClassLoader(previous);
        }
        // With the loader restored, RESOURCES reads the packaged versions.xml, which must name the
        // running product version in quotes.
        assertTrue(new String(RESOURCES.get("db/upgrade/versions.xml").inputStream().readAllBytes())
                .contains("\"" + Version.INSTANCE.getVersion() + "\""), "the product's version is listed");
    }

    @Test
    void theInstallScriptsMakeTheSchemaThatValidateChecksAndUninstallRemoves(@TempDir final Path dir) throws Exception {
        // setProperty returns the earlier value, which is kept so that finally can restore it; the
        // driver's data goes into the per-test folder, so each run starts from an empty directory.
        final String previous = System.setProperty(OracleDriver.FOLDER, dir.toString());
        final String url = "jdbc:oracle:thin:@//localhost:1521/scripts";
        try {
            // Installs core as SYS, with the public password given as "@" followed by the result
            // of Passwords.goingOut, while the later ORDS_PUBLIC_USER login uses the plain text.
            try (Connection admin = DriverManager.getConnection(url, "SYS", "admin")) {
                run(admin, ScriptXML.getInstallScripts(RESOURCES, "core",
                        Map.of("user.public.password", "@" + Passwords.goingOut("Public's 1"), "product.version", "2.0"),
                        false));
                // Registers an HR schema with one module; the commit makes the rows visible to the
                // later connections.
                update(admin, "create user HR identified by hr",
                        "insert into ORDS_METADATA.ORDS_SCHEMAS (PARSING_SCHEMA, PATTERN) values ('HR', 'hr')",
                        "insert into ORDS_METADATA.ORDS_MODULES (SCHEMA_ID, NAME, URI_PREFIX) values (1, 'm', '/m/')",
                        "commit");
            }
            try (Connection runtime = DriverManager.getConnection(url, "ORDS_PUBLIC_USER", "Public's 1")) {
                // The runtime user reads back the version that was passed as product.version.
                assertEquals("2.0", value(runtime, "select version from ords_metadata.ords_version"));
            }
            try (Connection hr = DriverManager.getConnection(url, "HR", "hr")) {
                // HR's own views show only its schema and modules; the module was inserted with no
                // status, so it appears in the PUBLISHED query only if that is the status it was
                // given by default.
                assertEquals("hr", value(hr, "select pattern from user_ords_schemas"));
                assertEquals("/m/", value(hr, "select uri_prefix from user_ords_modules where status = 'PUBLISHED'"));
            }
            try (Connection admin = DriverManager.getConnection(url, "SYS", "admin")) {
                // Validation passes on the fresh install; after USER_ORDS_MODULES is dropped it
                // must fail with an IOException whose message names the view.
                run(admin, ScriptXML.getValidateScripts(RESOURCES, "core", Map.of()));
                update(admin, "drop view ORDS_METADATA.USER_ORDS_MODULES");
                final IOException invalid = assertThrows(IOException.class,
                        () -> run(admin, ScriptXML.getValidateScripts(RESOURCES, "core", Map.of())));
                assertTrue(invalid.getMessage().contains("USER_ORDS_MODULES"), invalid.getMessage());
                // After uninstall, no user whose name starts with ORDS may remain.
                run(admin, ScriptXML.getUninstallScripts(RESOURCES, "core", Map.of()));
                assertEquals("0", value(admin, "select count(*) from all_users where username like 'ORDS%'"));
            }
        } finally {
            if (previous == null) {
                System.clearProperty(OracleDriver.FOLDER);
            } else {
                System.setProperty(OracleDriver.FOLDER, previous);
            }
        }
    }

    /**
     * Runs the scripts with their log written into an in-memory buffer that is then discarded.
     */
    private static void run(final Connection conn, final Scripts scripts) throws IOException {
        try (BufferedOutputStream log = new BufferedOutputStream(new ByteArrayOutputStream())) {
            Runner.executeScripts(RESOURCES, conn, scripts, log, "log");
        }
    }

    /**
     * Executes each statement in the given order on a single Statement.
     */
    private static void update(final Connection conn, final String... sql) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            for (final String each : sql) {
                stmt.execute(each);
            }
        }
    }

    /**
     * Reads column 1 of the first row; the result of next() is not checked, so an empty result
     * makes getString throw SQLException.
     */
    private static String value(final Connection conn, final String sql) throws SQLException {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }
}
