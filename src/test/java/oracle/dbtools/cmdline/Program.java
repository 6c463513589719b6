package oracle.dbtools.cmdline;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/**
 * The program as a user runs it: {@code java} on an archive of its classes with its libraries
 * beside it, through {@link CommandLine#main}, in a folder of its own.
 */
final class Program {

    /**
     * The exit status of a command, with the whole text it wrote to standard output and to
     * standard error.
     */
    record Run(int status, String out, String err) {
    }

    final Path dir;
    final Path jar;
    /** Options of the Java virtual machine the commands run in. */
    final List<String> options = new ArrayList<>();
    /** Environment variables the commands get besides the test's own. */
    final Map<String, String> environment = new HashMap<>();

    /** The classes packed into an archive, as the build ships them, so commands may rewrite it. */
    Program(Path dir) throws IOException {
        this.dir = dir;
        Path classes = Paths.get("target/classes");
        jar = dir.resolve("program.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            // Files.walk yields the classes folder itself first; it would relativize to an empty
            // name, so it gets no entry.
            for (Path file : (Iterable<Path>) files.filter(file -> !file.equals(classes))::iterator) {
                // Archive entry names use '/' whatever the platform's separator is.
                String name = classes.relativize(file).toString().replace(File.separatorChar, '/');
                // folders get their entries too, as in the archive the build makes
                out.putNextEntry(new JarEntry(Files.isDirectory(file) ? name + "/" : name));
                if (!Files.isDirectory(file)) {
                    Files.copy(file, out);
                }
            }
        }
    }

    /** Starts a command, its output going to the files {@code out} and {@code err}. */
    Process start(String input, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(options);
        Collections.addAll(command, "-cp", jar + File.pathSeparator + Paths.get("target/lib").toAbsolutePath() + File.separator + "*",
                CommandLine.class.getName());
        Collections.addAll(command, args);
        // Both streams go to files in the folder, rewritten by each start, so they hold only the
        // latest command's output and no pipe can fill up and block it.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectOutput(dir.resolve("out").toFile())
                .redirectError(dir.resolve("err").toFile());
        builder.environment().putAll(environment);
        Process process = builder.start();
        // Standard input is closed after the answers, so a command that asks for more input reads
        // end of input instead of waiting.
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        return process;
    }

    /**
     * Runs statements as the administrator SYS of the stand-in database for the service, in the
     * folder that the commands' {@code -Doracle.jdbc.standin.dir} option names.
     */
    void admin(String service, String... statements) throws Exception {
        String folder = System.getProperty(FOLDER);
        // The value after "-D" + FOLDER + "=" (FOLDER plus 3 characters), so the driver in this
        // JVM opens the same folder as the commands do.
        options.stream().filter(o -> o.startsWith("-D" + FOLDER + "=")).forEach(o -> System.setProperty(FOLDER, o.substring(FOLDER.length() + 3)));
        try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/" + service, "SYS", "syspw");
                Statement stmt = conn.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        } finally {
            // Puts back the test JVM's own setting, or clears it if it had none.
            if (folder == null) {
                System.clearProperty(FOLDER);
            } else {
                System.setProperty(FOLDER, folder);
            }
        }
    }

    private static final String FOLDER = "oracle.jdbc.standin.dir";

    /** Installs the product's schema on the stand-in database for the service, answering {@code install} as a user would. */
    void install(Path conf, String service) throws Exception {
        Path params = Files.writeString(dir.resolve("lockdown.properties"), "pdb.disable.lockdown=false\n");
        // Each line answers one prompt of install in turn, so their order must follow its
        // questions.
        Run install = run("localhost\n1521\n1\n" + service + "\n1\npubpw\npubpw\nSYS\nsyspw\nsyspw\n2\n5\n2\n", "--config", conf.toString(),
                "install", "--parameterFile", params.toString(), "--logDir", dir.resolve("logs").toString());
        if (install.status() != 0) {
            throw new IllegalStateException(install.err());
        }
    }

    /** Writes settings as Java XML properties: a pool's {@code pool.xml} or the {@code global/settings.xml} of a configuration. */
    static void settings(Path file, Map<String, String> settings) throws IOException {
        Properties properties = new Properties();
        properties.putAll(settings);
        // The parent folders are made first, so a pool's folder or global/ need not exist yet.
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(file.getParent()).resolve(file.getFileName()))) {
            properties.storeToXML(out, null);
        }
    }

    Run run(String input, String... args) throws Exception {
        // The files are read only after the command exits, so they hold all its output.
        int status = start(input, args).waitFor();
        return new Run(status, Files.readString(dir.resolve("out")), Files.readString(dir.resolve("err")));
    }
}
