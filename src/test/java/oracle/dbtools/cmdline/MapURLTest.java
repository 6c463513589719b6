/*
 * Runs map-url commands through the program against a conf directory, then reads the resulting
 * mapping file through the application's own services to check which mappings remain and which
 * pool a tenant resolves to. The second test writes a file the command cannot parse and checks it
 * is left unchanged.
 */
package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.file.FileTenantMappings;
import oracle.dbtools.url.mapping.file.PoolConfigs;

/**
 * The {@code map-url} command adds mappings to the URL mapping file that the server then reads.
 */
class MapURLTest {

    /**
     * Not static, so each test gets a fresh directory with no url-mapping.xml.
     */
    @TempDir
    Path dir;

    @Test
    void mapUrlWritesAMappingInPlaceOfOneOfTheSameTypeAndPattern() throws Exception {
        Program program = new Program(dir);
        // Creates conf/global and keeps its parent, so conf is the config root and the mapping
        // file lands in its global directory.
        Path conf = Files.createDirectories(dir.resolve("conf/global")).getParent();
        // Four commands: base-path /hr with a schema and workspace, base-url with a service name,
        // a pattern with no --type, and base-path /HR, which takes the place of the /hr mapping
        // and leaves three entries.
        String[][] commands = {
            { "map-url", "--type", "base-path", "--schema-name", "hrs", "--workspace-id", "12", "/hr", "hr" },
            { "map-url", "--type", "base-url", "--service-name", "svc", "http://localhost/ords/sales", "sales" },
            { "map-url", "^/rx/.*", "rx" },
            { "map-url", "--type", "base-path", "/HR", "hr2" },
        };
        for (String[] command : commands) {
            // Each command is run with --config conf in front of its own arguments.
            String[] args = new String[command.length + 2];
            args[0] = "--config";
            args[1] = conf.toString();
            System.arraycopy(command, 0, args, 2, command.length);
            Program.Run run = program.run("", args);
            assertEquals(0, run.status(), run.err());
        }

        // Builds the application's services over the same conf URI with a fallback log, so the
        // file is read by the same PoolConfigs the server would use.
        Services.Builder builder = ApplicationContext.using(Thread.currentThread().getContextClassLoader());
        builder.set(Log.class, FallbackLog.log());
        Services services = new ApplicationContext(ConfigurationContext.builder().using(conf.toUri()).build(), builder).services();
        PoolConfigs pools = services.acquire(PoolConfigs.class);
        assertEquals(conf.resolve("global/url-mapping.xml"), pools.file());
        List<String> read = pools.pools().stream().map(p -> p + " " + p.schema() + " " + p.workspace() + " " + p.service())
                .collect(Collectors.toList());
        // The pattern given without --type is read back as uri-pattern, and /HR holds only its own
        // pool hr2 with no schema or workspace, so hrs and 12 from the replaced /hr mapping are
        // gone.
        assertEquals(List.of("base-url=http://localhost/ords/sales -> sales null null svc", "uri-pattern=^/rx/.* -> rx null null null",
                "base-path=/HR -> hr2 null null null"), read);
        // A lookup for hr resolves to pool hr2, the mapping that replaced the first one.
        assertEquals("hr2", services.acquire(FileTenantMappings.class).load(null, "hr").get().databaseMapping().id().pool());
    }

    @Test
    void mapUrlLeavesAMappingFileItCannotReadAsItIs() throws Exception {
        Path file = Files.createDirectories(dir.resolve("conf/global")).resolve("url-mapping.xml");
        // The bare & in the attribute makes this file unreadable as XML, which is the case under
        // test.
        String mappings = "<pool-config><pool name=\"sales\" base-url=\"http://localhost/ords/sales?a=1&b=2\"/></pool-config>";
        Files.writeString(file, mappings);
        // The command's status is not checked; only the file content afterwards matters.
        new Program(dir).run("", "--config", dir.resolve("conf").toString(), "map-url", "/hr", "hr");
        assertEquals(mappings, Files.readString(file), "the mappings it holds are not lost");
    }
}
