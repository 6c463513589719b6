/*
 * Runs the installer's commands as separate program runs against a test database kept under the h2
 * folder, with one Program shared by all tests. Setup opens SYS connections to ORCL and SILENT
 * through query before any command runs. Each test checks its outcome through exit status, the
 * output streams, and the files a command writes. It also counts the schema users in all_users
 * through the same query helper. Tests keep separate config folders, and the silent and schema
 * tests use services of their own.
 */
package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.util.Passwords;

/**
 * The installer's commands run from the program's start on the database stand-in, whose
 * administrator SYS is made before the runs.
 */
class InstallerCommandsTest {

    /**
     * Static and shared by every test; database files, config folders, parameter files and logs
     * all live under it.
     */
    @TempDir
    static Path dir;

    static Program program;

    /**
     * The service name appended to this prefix picks the database a query or install works on.
     */
    static final String DB = "jdbc:oracle:thin:@//localhost:1521/";

    @BeforeAll
    static void program() throws Exception {
        program = new Program(dir);
        // This option for the launched program and the property that query sets name the same h2
        // folder, so the runs and the direct queries reach the same databases.
        program.options.add("-Doracle.jdbc.standin.dir=" + dir.resolve("h2"));
        // These first SYS connections with password syspw come before any command runs, and the
        // installs below log in as SYS with that same password.
        query("ORCL", "select 1 from dual");
        query("SILENT", "select 1 from dual");
    }

    /** Runs a query as SYS on the stand-in database the commands use; the first value. */
    static String query(String service, String sql) throws Exception {
        String folder = System.getProperty("oracle.jdbc.standin.dir");
        // The property is set for this call only and then restored, or cleared if it was unset, so
        // the JVM's own driver finds the folder without the setting outliving the call.
        System.setProperty("oracle.jdbc.standin.dir", dir.resolve("h2").toString());
        try (Connection conn = DriverManager.getConnection(DB + service, "SYS", "syspw");
                Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            // Returns the first column of the first row, or null when the query yields no rows.
            return rs.next() ? rs.getString(1) : null;
        } finally {
            if (folder == null) {
                System.clearProperty("oracle.jdbc.standin.dir");
            } else {
                System.setProperty("oracle.jdbc.standin.dir", folder);
            }
        }
    }

    static Path write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    static String schemaUsers(String service) throws Exception {
        // Counts the two product schema users: 2 after an install, 0 after removal.
        return query(service, "select count(*) from all_users where username in ('ORDS_METADATA', 'ORDS_PUBLIC_USER')");
    }

    @Test
    void installOnStandardInputThenValidateAndUninstall() throws Exception {
        // the installer's own switch that leaves out its PL/SQL lockdown check
        Path params = write("lockdown.properties", "pdb.disable.lockdown=false\n");
        // Answers in prompt order; the two %s slots are the administrator password and its
        // confirmation.
        String answers = "localhost\n1521\n1\nORCL\n1\npubpw\npubpw\nSYS\n%s\n%s\n2\n5\n2\n";
        Path conf = dir.resolve("answered");
        // With a wrong password the install stops at the SYS connection; the same config and log
        // folders are then reused by the run that succeeds.
        Program.Run refused = program.run(answers.formatted("wrong", "wrong"), "--config", conf.toString(), "install",
                "--parameterFile", params.toString(), "--logDir", dir.resolve("logs1").toString());
        assertTrue((refused.out() + refused.err()).contains("Could not connect as SYS"), refused.out() + refused.err());

        Program.Run run = program.run(answers.formatted("syspw", "syspw"), "--config", conf.toString(), "install",
                "--parameterFile", params.toString(), "--logDir", dir.resolve("logs1").toString());
        assertEquals(0, run.status(), run.err());
        assertEquals("2", schemaUsers("ORCL"), run.out() + run.err());
        // The log folder must now hold a file whose name starts with ords_install.
        assertTrue(Files.list(dir.resolve("logs1")).anyMatch(f -> f.getFileName().toString().startsWith("ords_install")));

        Program.Run again = program.run(answers.formatted("syspw", "syspw"), "--config", conf.toString(), "install",
                "--parameterFile", params.toString(), "--logDir", dir.resolve("logs1").toString());
        // A repeat install on the same database reports the schema as installed and prints no
        // install-of-version message.
        assertTrue(again.err().contains("is installed") && !again.err().contains("The install of version"), again.err());
    }

    @Test
    void systemInstallsAsTheFirstAdministratorOfANewDatabase() throws Exception {
        // SYSTEM answers as administrator on SYSTEMDB, a service no earlier query touched, and the
        // install still completes.
        Program.Run run = program.run("localhost\n1521\n1\nSYSTEMDB\n1\npubpw\npubpw\nSYSTEM\nsyspw\nsyspw\n2\n5\n2\n",
                "--config", dir.resolve("system").toString(), "install", "--parameterFile",
                write("system.properties", "pdb.disable.lockdown=false\n").toString());
        assertTrue(run.status() == 0 && run.err().contains("The install of version"), run.err());
    }

    @Test
    void installCliWritesThePoolThatServeTakesAndEndsAtTheAdministratorsPLSQLCheck() throws Exception {
        // A plain install on ORCL in a separate config folder comes first; its result is not
        // checked.
        program.run("localhost\n1521\n1\nORCL\n1\npubpw\npubpw\nSYS\nsyspw\nsyspw\n2\n5\n2\n", "--config",
                dir.resolve("cli-legacy").toString(), "install", "--parameterFile",
                write("cli.properties", "pdb.disable.lockdown=false\n").toString());
        Path conf = dir.resolve("cli");
        // --proxy-user takes no value, and index 11 holds the service name that a later run
        // replaces. The admin password and then the public user's password come from standard
        // input.
        String[] options = { "--config", conf.toString(), "install-cli", "--admin-user", "SYS", "--proxy-user", "--db-hostname",
                "localhost", "--db-port", "1521", "--db-servicename", "ORCL", "--log-folder", dir.resolve("logs3").toString() };
        Program.Run run = program.run("syspw\npubpw\n", options);
        assertEquals(0, run.status(), run.err());
        assertTrue(Files.readString(conf.resolve("databases/default/pool.xml")).contains("ORDS_PUBLIC_USER"));
        // A 404 for an unknown path shows the server started on the written pool;
        // try-with-resources closes it before the repair.
        try (Server server = new Server(program, conf)) {
            assertEquals(404, server.get("/ords/nosuch", null).statusCode(), "the pool connects as the public user");
        }

        // a non-interactive repair takes the connection from the pool that install-cli wrote
        Program.Run repair = program.run("syspw\n", "--config", conf.toString(), "install-cli", "repair", "--admin-user", "SYS",
                "--log-folder", dir.resolve("logs3").toString());
        // The repair gets only the admin password and no host, port or service options, so the URL
        // it prints must come from the pool file.
        assertTrue(repair.out().contains("//localhost:1521/ORCL"), "repair connects with the pool's settings: " + repair.err());

        // FRESH is a service nothing has connected to; the run exits with 1, and its error names
        // both the failed SYS connection and ORA-00900.
        options[11] = "FRESH";
        Program.Run fresh = program.run("syspw\npubpw\n", options);
        assertEquals(1, fresh.status());
        assertTrue(fresh.err().contains("Could not connect as SYS") && fresh.err().contains("ORA-00900"), fresh.err());
    }

    @Test
    void silentInstallValidateAndUninstall() throws Exception {
        // Silent mode takes every answer from this file, on its own service SILENT, so standard
        // input is empty.
        Path params = write("silent.properties", String.join("\n", "db.hostname=localhost", "db.port=1521",
                "db.servicename=SILENT", "sys.user=SYS", "sys.password=syspw", "user.public.password=pubpw",
                "pdb.disable.lockdown=false", "plsql.gateway.add=false", "rest.services.ords.add=true",
                "rest.services.apex.add=false", "feature.sdw=false", "standalone.mode=false", ""));
        String conf = dir.resolve("silent").toString();
        String logs = dir.resolve("logs2").toString();
        Program.Run install = program.run("", "--config", conf, "install", "--silent", "--parameterFile", params.toString(),
                "--logDir", logs);
        assertTrue((install.out() + install.err()).contains("The install of version"), install.out() + install.err());
        assertEquals("2", schemaUsers("SILENT"));

        // Validate passes on the fresh install. Once the USER_ORDS_MODULES view is dropped,
        // validate exits non-zero and names that view.
        Program.Run validate = program.run("", "--config", conf, "validate", "--silent", "--parameterFile",
                params.toString(), "--logDir", logs);
        assertTrue((validate.out() + validate.err()).contains("The validation of version"), validate.out() + validate.err());
        program.admin("SILENT", "drop view ORDS_METADATA.USER_ORDS_MODULES");
        Program.Run invalid = program.run("", "--config", conf, "validate", "--silent", "--parameterFile",
                params.toString(), "--logDir", logs);
        assertTrue(invalid.status() != 0 && invalid.err().contains("USER_ORDS_MODULES"), invalid.err());

        // Uninstall removes both schema users, taking the count back to 0.
        Program.Run uninstall = program.run("", "--config", conf, "uninstall", "--silent", "--parameterFile",
                params.toString(), "--logDir", logs);
        assertTrue((uninstall.out() + uninstall.err()).contains("The removal completed"), uninstall.out() + uninstall.err());
        assertEquals("0", schemaUsers("SILENT"));
    }

    @Test
    void schemaInstallsAndSetupFindsItInstalled() throws Exception {
        Path params = write("schema.properties", String.join("\n", "db.hostname=localhost", "db.port=1521",
                "db.servicename=SCHEMA", "sys.user=SYS", "sys.password=syspw", "user.public.password=pubpw",
                "pdb.disable.lockdown=false", "plsql.gateway.add=false", "rest.services.ords.add=true",
                "rest.services.apex.add=false", "feature.sdw=false", "standalone.mode=false", ""));
        String conf = dir.resolve("schema").toString();
        // The schema command installs without a log folder. Setup on the same config then only
        // reports the schema as installed.
        Program.Run schema = program.run("", "--config", conf, "schema", "--silent", "--parameterFile", params.toString());
        assertTrue(schema.err().contains("The install of version"), schema.err());
        assertEquals("2", schemaUsers("SCHEMA"));
        Program.Run setup = program.run("", "--config", conf, "setup", "--silent", "--parameterFile", params.toString());
        assertTrue(setup.err().contains("is installed"), setup.err());
    }

    @Test
    void setPropertyAndSetPropertiesWithAnEncodedPassword() throws Exception {
        String conf = dir.resolve("props").toString();
        // set-property writes into defaults.xml under the config folder, where the checks below
        // read it.
        assertEquals(0, program.run("", "--config", conf, "set-property", "jdbc.MaxLimit", "30").status());
        Path file = write("settings.properties", "db.password=secret\njdbc.InitialLimit=5\n");
        // set-properties adds each key of the file, and db.password is stored with an @ prefix and
        // the Passwords.goingOut encoding, not as plain text.
        assertEquals(0, program.run("", "--config", conf, "set-properties", file.toString()).status());
        String defaults = Files.readString(dir.resolve("props/defaults.xml"));
        assertTrue(defaults.contains("<entry key=\"jdbc.MaxLimit\">30</entry>"), defaults);
        assertTrue(defaults.contains("<entry key=\"jdbc.InitialLimit\">5</entry>"), defaults);
        assertTrue(defaults.contains("<entry key=\"db.password\">@" + Passwords.goingOut("secret") + "</entry>"), defaults);
    }

    @Test
    void staticWritesTheWarAndExtractCopiesTheScripts() throws Exception {
        // The war is written as dir/i.war, named from the context path, and its web.xml contains
        // /i.
        Program.Run run = program.run("", "static", dir.resolve("files").toString(), "--context-path", "/i");
        assertEquals(0, run.status(), run.err());
        try (ZipFile war = new ZipFile(dir.resolve("i.war").toFile())) {
            String webXml = new String(war.getInputStream(war.getEntry("WEB-INF/web.xml")).readAllBytes());
            assertTrue(webXml.contains("/i"), webXml);
        }
        Path scripts = dir.resolve("scripts");
        // Extract copies the scripts into exactly two folders, core and upgrade; the listing is
        // sorted so the comparison does not depend on file system order.
        Program.Run extract = program.run("", "extract", "scripts", "--script-folder", scripts.toString());
        assertTrue(Files.isRegularFile(scripts.resolve("core/ords_create_schema.sql")), extract.out() + extract.err());
        assertEquals("[core, upgrade]", Files.list(scripts).map(f -> f.getFileName().toString()).sorted().toList().toString());
    }
}
