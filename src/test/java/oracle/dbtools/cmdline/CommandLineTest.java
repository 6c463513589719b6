/*
 * Runs the program as a separate java process through Program and checks each command by its exit
 * status, standard output and standard error. run passes its input to the process's standard
 * input, one line per prompt answer. configdir and oam-config change the shared archive and leave
 * it changed for later tests, which read WEB-INF/web.xml back from it. Other commands that write
 * files are given their own folders under dir.
 */
package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.version.Version;

/**
 * Each job of the command line, run as a user runs it: {@code java} on the program's archive with
 * its libraries beside it, through {@link CommandLine#main}.
 */
class CommandLineTest {

    @TempDir
    static Path dir;

    static Program program;

    static Path jar;

    @BeforeAll
    static void archive() throws IOException {
        // One Program and one archive serve every test.
        program = new Program(dir);
        jar = program.jar;
    }

    static Program.Run run(String input, String... args) throws Exception {
        return program.run(input, args);
    }

    @Test
    void usageListsTheDiscoveredCommands() throws Exception {
        // Both forms list the commands: --help indents each name by two spaces, help by one.
        Program.Run usage = run("", "--help");
        assertEquals(0, usage.status());
        Program.Run help = run("", "help");
        assertEquals(0, help.status());
        for (String name : List.of("configdir", "help", "http-wallet", "install", "mkstore", "oam-config", "orapki", "version")) {
            assertTrue(usage.out().contains("  " + name + " "), name + " in --help");
            assertTrue(help.out().contains(" " + name + " "), name + " in help");
        }
    }

    @Test
    void helpForACommandAndForAnUnknownOne() throws Exception {
        Program.Run known = run("", "help", "configdir");
        assertEquals(0, known.status());
        assertTrue(known.out().contains("configdir <configdir>"), known.out());

        // Under help an unknown name is an invalid command; run as a command itself it is an
        // unknown command. Both exit non-zero.
        Program.Run unknown = run("", "help", "nosuch");
        assertNotEquals(0, unknown.status());
        assertTrue(unknown.err().contains("Invalid command: nosuch"), unknown.err());

        Program.Run command = run("", "nosuch");
        assertNotEquals(0, command.status());
        assertTrue(command.err().contains("Unknown command: nosuch"), command.err());
    }

    @Test
    void versionCommandAndOption() throws Exception {
        // The test reads the version from the same classes the program runs, so the two must
        // agree.
        String version = Version.INSTANCE.getVersion();
        assertTrue(run("", "version").out().contains(version));
        assertTrue(run("", "--version").out().contains(version));
    }

    @Test
    void configdirReportsThenSetsTheFolderInTheArchive() throws Exception {
        assertTrue(run("", "configdir").err().contains("The configuration folder is not set"));
        String folder = dir.resolve("conf").toString();
        assertEquals(0, run("", "configdir", folder).status());
        assertTrue(run("", "configdir").err().contains("The configuration folder is set to " + folder));
        // The jar: URI opens the archive as a zip file system, which the try closes again so that
        // the archive is not held open.
        try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + jar.toUri()), Collections.emptyMap())) {
            assertTrue(Files.readString(zip.getPath("WEB-INF/web.xml")).contains(folder));
        }
    }

    @Test
    void configOptionNamesTheFolderRead() throws Exception {
        // --config names the parent of global/. Because global/settings.xml is not XML, the parse
        // error and the missing "defaulting to" show that this file was read.
        Path conf = Files.createDirectories(dir.resolve("other/global"));
        Files.writeString(conf.resolve("settings.xml"), "not xml");
        Program.Run run = run("", "--config", conf.getParent().toString(), "version");
        assertTrue(!run.err().contains("defaulting to"), run.err());
        assertTrue(run.err().contains("InvalidPropertiesFormatException"), run.err());
    }

    @Test
    void httpWalletStoresTheCredentials() throws Exception {
        Path wallet = dir.resolve("wallet");
        // The two input lines are the password and its confirmation; a mismatch, as in the second
        // run, fails.
        Program.Run run = run("secret\nsecret\n", "http-wallet", "example.com", "bob", wallet.toString());
        assertEquals(0, run.status(), run.err());
        assertTrue(Files.exists(wallet.resolve("cwallet.sso")));

        // A fresh folder keeps the first wallet untouched.
        assertNotEquals(0, run("secret\nother\n", "http-wallet", "example.com", "bob", dir.resolve("w2").toString()).status());
    }

    @Test
    void walletToolsAndClientCertificateLogin() throws Exception {
        // mkstore and orapki are checked only for a zero status; oam-config leaves CLIENT-CERT in
        // the archive's web.xml.
        assertEquals(0, run("", "mkstore", "-wrl", "w", "-list").status());
        assertEquals(0, run("", "orapki", "wallet", "display").status());
        assertEquals(0, run("", "oam-config").status());
        try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + jar.toUri()), Collections.emptyMap())) {
            assertTrue(Files.readString(zip.getPath("WEB-INF/web.xml")).contains("CLIENT-CERT"));
        }
    }

    @Test
    void installWritesTheDatabaseSettingsItIsGiven() throws Exception {
        Path conf = dir.resolve("installed");
        // host, port, by service name, the service, no schema install, no gateway, no features, exit
        Program.Run run = run("db.example\n1521\n1\nSVC\n2\n2\n5\n2\n", "--config", conf.toString(), "install");
        assertEquals(0, run.status(), run.err());
        // defaults.xml is a properties XML file, so each setting is an entry element keyed by its
        // name.
        String settings = Files.readString(conf.resolve("defaults.xml"));
        assertTrue(settings.contains("<entry key=\"db.hostname\">db.example</entry>"), settings);
        assertTrue(settings.contains("<entry key=\"db.servicename\">SVC</entry>"), settings);
    }

    @Test
    void anEmptyLineAtAPromptIsAnEmptyAnswer() throws Exception {
        Path conf = dir.resolve("empty-answers");
        // Enter at the server name takes its default; then port, by service name, the service, no schema install, no gateway, no features, exit
        Program.Run install = run("\n1521\n1\nSVC\n2\n2\n5\n2\n", "--config", conf.toString(), "install");
        assertEquals(0, install.status(), install.err());
        // The empty answer took the default host, localhost.
        assertTrue(Files.readString(conf.resolve("defaults.xml")).contains("<entry key=\"db.hostname\">localhost</entry>"));

        // an empty password is refused and asked for again
        Program.Run user = run("\nsecret\nsecret\n", "--config", conf.toString(), "user", "ann", "SQL Developer");
        assertEquals(0, user.status(), user.err());
        assertTrue(user.out().contains("The password may not be empty or blank."), user.out());
        assertTrue(Files.readString(conf.resolve("credentials")).startsWith("ann;"));
    }
}
