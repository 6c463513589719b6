package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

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

    static Path jar;

    /** The classes packed into an archive, as the build ships them, so commands may rewrite it. */
    @BeforeAll
    static void archive() throws IOException {
        Path classes = Paths.get("target/classes");
        jar = dir.resolve("program.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, out);
            }
        }
    }

    record Run(int status, String out, String err) {
    }

    static Run run(String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                jar + File.pathSeparator + Paths.get("target/lib").toAbsolutePath() + File.separator + "*", CommandLine.class.getName()));
        Collections.addAll(command, args);
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectOutput(dir.resolve("out").toFile())
                .redirectError(dir.resolve("err").toFile()).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        int status = process.waitFor();
        return new Run(status, Files.readString(dir.resolve("out")), Files.readString(dir.resolve("err")));
    }

    @Test
    void usageListsTheDiscoveredCommands() throws Exception {
        Run usage = run("", "--help");
        assertEquals(0, usage.status());
        Run help = run("", "help");
        assertEquals(0, help.status());
        for (String name : List.of("configdir", "help", "http-wallet", "install", "mkstore", "oam-config", "orapki", "version")) {
            assertTrue(usage.out().contains("  " + name + " "), name + " in --help");
            assertTrue(help.out().contains(" " + name + " "), name + " in help");
        }
    }

    @Test
    void helpForACommandAndForAnUnknownOne() throws Exception {
        Run known = run("", "help", "configdir");
        assertEquals(0, known.status());
        assertTrue(known.out().contains("configdir <configdir>"), known.out());

        Run unknown = run("", "help", "nosuch");
        assertNotEquals(0, unknown.status());
        assertTrue(unknown.err().contains("Invalid command: nosuch"), unknown.err());

        Run command = run("", "nosuch");
        assertNotEquals(0, command.status());
        assertTrue(command.err().contains("Unknown command: nosuch"), command.err());
    }

    @Test
    void versionCommandAndOption() throws Exception {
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
        try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + jar.toUri()), Collections.emptyMap())) {
            assertTrue(Files.readString(zip.getPath("WEB-INF/web.xml")).contains(folder));
        }
    }

    @Test
    void configOptionNamesTheFolderRead() throws Exception {
        Path conf = Files.createDirectories(dir.resolve("other/global"));
        Files.writeString(conf.resolve("settings.xml"), "not xml");
        Run run = run("", "--config", conf.getParent().toString(), "version");
        assertTrue(!run.err().contains("defaulting to"), run.err());
        assertTrue(run.err().contains("InvalidPropertiesFormatException"), run.err());
    }

    @Test
    void httpWalletStoresTheCredentials() throws Exception {
        Path wallet = dir.resolve("wallet");
        Run run = run("secret\nsecret\n", "http-wallet", "example.com", "bob", wallet.toString());
        assertEquals(0, run.status(), run.err());
        assertTrue(Files.exists(wallet.resolve("cwallet.sso")));

        assertNotEquals(0, run("secret\nother\n", "http-wallet", "example.com", "bob", dir.resolve("w2").toString()).status());
    }

    @Test
    void walletToolsAndClientCertificateLogin() throws Exception {
        Run mkstore = run("", "mkstore", "-wrl", "w", "-list");
        assertTrue((mkstore.out() + mkstore.err()).contains("mkstore: "));
        Run orapki = run("", "orapki", "wallet", "display");
        assertTrue((orapki.out() + orapki.err()).contains("orapki: "));
        assertEquals(0, run("", "oam-config").status());
        try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + jar.toUri()), Collections.emptyMap())) {
            assertTrue(Files.readString(zip.getPath("WEB-INF/web.xml")).contains("CLIENT-CERT"));
        }
    }

    @Test
    void installWritesTheDatabaseSettingsItIsGiven() throws Exception {
        Path conf = dir.resolve("installed");
        // host, port, by service name, the service, no schema install, no gateway, no features, exit
        Run run = run("db.example\n1521\n1\nSVC\n2\n2\n5\n2\n", "--config", conf.toString(), "install");
        assertEquals(0, run.status(), run.err());
        String settings = Files.readString(conf.resolve("defaults.xml"));
        assertTrue(settings.contains("<entry key=\"db.hostname\">db.example</entry>"), settings);
        assertTrue(settings.contains("<entry key=\"db.servicename\">SVC</entry>"), settings);
    }
}
