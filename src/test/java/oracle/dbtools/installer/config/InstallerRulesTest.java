/*
 * Checks two installer rules against a database connection and files in a temporary folder.
 * getInstallOrUpgrade looks for a version row in ORDS_METADATA.ORDS_VERSION, compares it with
 * product.version and records what it found in the parameter map. The parameter-file test reads a
 * properties file into install parameters, writes them back with writeInstallProperties, and
 * checks the passwords after reading and after saving.
 */
package oracle.dbtools.installer.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.util.Passwords;

/** The rules the install jobs rest on: what to do with the schema found, and the parameter file. */
class InstallerRulesTest {

    /**
     * A fresh folder for each test, used both as the driver's data folder and for the parameter
     * files.
     */
    @TempDir
    Path dir;

    @Test
    void installUpgradeOrCurrentByTheSchemaFound() throws Exception {
        // Saves the earlier value of the property, so that finally can restore it or clear it.
        String folder = System.getProperty("oracle.jdbc.standin.dir");
        System.setProperty("oracle.jdbc.standin.dir", dir.toString());
        try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/RULES", "SYS", "syspw");
                Statement stmt = conn.createStatement()) {
            Map<String, String> params = new HashMap<>(Map.of("product.version", "24.1.0.r1"));
            // There is no ORDS_METADATA user yet, so the answer is install.
            assertEquals("install", CdbPdbSetup.getInstallOrUpgrade(conn, params));

            stmt.execute("create user ORDS_METADATA identified by \"md\"");
            stmt.execute("create table ORDS_METADATA.ORDS_VERSION (VERSION varchar2(255))");
            stmt.execute("insert into ORDS_METADATA.ORDS_VERSION values ('23.4.0.r9')");
            // 23.4.0.r9 differs from 24.1.0.r1, so the answer is upgrade, and the version found is
            // stored under schema.version.
            assertEquals("upgrade", CdbPdbSetup.getInstallOrUpgrade(conn, params));
            assertEquals("23.4.0.r9", params.get("schema.version"));

            stmt.execute("update ORDS_METADATA.ORDS_VERSION set VERSION = '24.1.0.r1'");
            // Equal versions give current, which is also written into the parameters under
            // "installer".
            assertEquals("current", CdbPdbSetup.getInstallOrUpgrade(conn, params));
            assertEquals("current", params.get("installer"));
        } finally {
            if (folder == null) {
                System.clearProperty("oracle.jdbc.standin.dir");
            } else {
                System.setProperty("oracle.jdbc.standin.dir", folder);
            }
        }
    }

    @Test
    void parameterFilePasswordsAreEncodedWhenReadAndWhenSaved() throws Exception {
        // The file holds plain passwords; after reading, ords.schema.password must be "@" followed
        // by the result of Passwords.goingOut on the plain text.
        Path file = Files.writeString(dir.resolve("params.properties"),
                "db.hostname=localhost\nords.schema.password=mdpw\nuser.public.password=pubpw\n");
        // An empty jar file is passed as the war argument, and the "simple" type comes back as
        // install.simple.
        File war = Files.createFile(dir.resolve("program.jar")).toFile();
        Map<String, String> params = InstallParams.getInstallParameters(war, "simple", file.toString(), null, true);
        assertEquals("@" + Passwords.goingOut("mdpw"), params.get("ords.schema.password"));
        assertEquals("install.simple", params.get("install.type"));

        Path saved = dir.resolve("saved.properties");
        // file.parameter names where writeInstallProperties saves, so the output lands in
        // saved.properties.
        params.put("file.parameter", saved.toString());
        InstallParams.writeInstallProperties(params);
        Properties stored = new Properties();
        try (Reader in = Files.newBufferedReader(saved)) {
            stored.load(in);
        }
        // user.public.password, which was not checked after reading, is saved in the same "@"
        // form, while db.hostname is saved as plain text.
        assertEquals("@" + Passwords.goingOut("pubpw"), stored.getProperty("user.public.password"));
        assertEquals("@" + Passwords.goingOut("mdpw"), stored.getProperty("ords.schema.password"));
        assertEquals("localhost", stored.getProperty("db.hostname"));
    }
}
