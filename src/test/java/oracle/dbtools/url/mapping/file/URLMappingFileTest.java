/*
 * Checks how url-mapping.xml files under a temporary configuration folder become tenant mappings.
 * Each test writes pool elements with mappings(), builds a service container over the folder with
 * services(), then acquires FileTenantMappings, PoolConfigs or TenantMappings from it. target()
 * turns a resolved mapping into a "pool schema service" string so expected results compare as
 * text. Whenever a file is added, a newly built container is used for the next check.
 */
package oracle.dbtools.url.mapping.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.http.TestRequests;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappings;

/**
 * The URL mapping file {@code url-mapping.xml}: which file is read, and which pool, schema and
 * service a request's host and first path segment are mapped to.
 */
class URLMappingFileTest {

    /**
     * JUnit creates this directory afresh for each test method, so files written by one test do
     * not reach another.
     */
    @TempDir
    Path dir;

    /**
     * The container resolves configuration from the folder's URI and has FallbackLog bound as its
     * Log.
     */
    static Services services(Path conf) {
        Services.Builder services = ApplicationContext.using(Thread.currentThread().getContextClassLoader());
        services.set(Log.class, FallbackLog.log());
        return new ApplicationContext(ConfigurationContext.builder().using(conf.toUri()).build(), services).services();
    }

    static void mappings(Path file, String... pools) throws IOException {
        // Parent folders are created first, so a path under conf/global can be written before that
        // folder exists.
        Files.createDirectories(file.getParent());
        // Each argument is one pool element, placed on its own line inside a pool-config root.
        Files.writeString(file, "<pool-config>\n" + String.join("\n", pools) + "\n</pool-config>\n");
    }

    /** The pool, schema and service of the mapping, or null. */
    static String target(Optional<DatabaseTenantMapping> mapping) {
        if (mapping.isEmpty()) {
            return null;
        }
        DataSourceIdentifier id = mapping.get().databaseMapping().id();
        // A missing part prints as "null", so the sales pool below reads "sales null svc".
        return id.pool() + " " + id.schema() + " " + id.service();
    }

    @Test
    void theFirstPathSegmentIsMatchedToABasePathOrToTheLastSegmentOfABaseURLOfTheSameHost() throws IOException {
        Path conf = dir.resolve("conf");
        // Two pools claim the segment hr (/HR/ and bare hr), one maps by base URL and one only by
        // URI pattern.
        mappings(conf.resolve("global/url-mapping.xml"),
                "<pool name=\"hr\" base-path=\"/HR/\" schema-name=\"hrs\"/>",
                "<pool name=\"second\" base-path=\"hr\"/>",
                "<pool name=\"sales\" base-url=\"http://Localhost:8080/ords/sales/\" service-name=\"svc\"/>",
                "<pool name=\"rx\" uri-pattern=\"^/rx/.*\"/>");
        FileTenantMappings files = services(conf).acquire(FileTenantMappings.class);

        // With no host, base-path pools still match; hr matches both the first and second pools,
        // and the first one's schema hrs shows it won.
        assertEquals("hr hrs null", target(files.load(null, "hr")), "the first mapping of the file wins");
        assertEquals("hr hrs null", target(files.load("any.host", "Hr")), "slashes and case of the base path do not count");
        assertEquals(null, target(files.load("any.host", "nosuch")));

        // The base URL's host is written Localhost and the segment SALES, yet both match, so host
        // and segment are compared ignoring case.
        Optional<DatabaseTenantMapping> sales = files.load("localhost", "SALES");
        assertEquals("sales null svc", target(sales));
        // The mapping's mapper accepts a request whose path starts with the mapped segment, while
        // the hr mapping below rejects it.
        assertTrue(sales.get().databaseMapping().mapper().matches(TestRequests.request("GET", "/sales/emp")));
        assertFalse(files.load("localhost", "hr").get().databaseMapping().mapper().matches(TestRequests.request("GET", "/sales/emp")));
        assertEquals(null, target(files.load("LOCALHOST.example", "sales")), "another host");
        assertEquals(null, target(files.load(null, "sales")), "no host");
        // ords is a segment of the base URL but not its last, so it maps nothing.
        assertEquals(null, target(files.load("localhost", "ords")), "only the last segment of the base URL");
        assertEquals(null, target(files.load("localhost", "rx")), "URI patterns are not file tenant mappings");
    }

    @Test
    void theGlobalFileIsReadBeforeTheOneInTheConfigurationFolder() throws IOException {
        Path conf = dir.resolve("conf");
        // Only the legacy location conf/url-mapping.xml exists here.
        mappings(conf.resolve("url-mapping.xml"), "<pool name=\"legacy\" base-path=\"/hr\"/>");
        assertEquals("legacy null null", target(services(conf).acquire(FileTenantMappings.class).load(null, "hr")));

        // An empty global folder alone does not move the file away from an existing legacy one.
        Files.createDirectories(conf.resolve("global"));
        assertEquals(conf.resolve("url-mapping.xml"), services(conf).acquire(PoolConfigs.class).file(),
                "an existing file in the configuration folder is kept");

        // Both files map /hr, so the pool name shows which file was read: the global one wins once
        // it exists.
        mappings(conf.resolve("global/url-mapping.xml"), "<pool name=\"global\" base-path=\"/hr\"/>");
        assertEquals("global null null", target(services(conf).acquire(FileTenantMappings.class).load(null, "hr")));

        // A configuration with a global folder and no file yet places the file there.
        Path fresh = Files.createDirectories(dir.resolve("fresh/global"));
        assertEquals(fresh.resolve("url-mapping.xml"), services(fresh.getParent()).acquire(PoolConfigs.class).file(),
                "a new file goes in the global folder");
        // Without a global folder the file stays at the top of the configuration folder, even when
        // that folder does not exist.
        assertEquals(dir.resolve("none/url-mapping.xml"), services(dir.resolve("none")).acquire(PoolConfigs.class).file());
    }

    /** A configuration without pool folders is mapped by the legacy loader. */
    @Test
    void theLegacyLoaderMapsByTheFileElseHasNothingWithoutADefaultPool() throws IOException {
        Path conf = dir.resolve("conf");
        TenantMappingIdentifier host = TenantMappingIdentifier.ofHost("Localhost");
        // With no file and no default pool, the host resolves to no mapping at all.
        assertTrue(services(conf).acquire(TenantMappings.class).mapping(host, true).isEmpty(), "no file, no default pool");

        // This base URL has no port and no trailing slash, unlike the one in the first test.
        mappings(conf.resolve("url-mapping.xml"), "<pool name=\"sales\" base-url=\"http://localhost/ords/sales\"/>");
        DatabaseTenantMapping tenant = (DatabaseTenantMapping) services(conf).acquire(TenantMappings.class).mapping(host, true).get();
        assertEquals("sales null null", target(tenant.load("sales")));
        assertEquals(null, target(tenant.load("hr")));
        // A null segment finds no pool, even though the host matched.
        assertEquals(null, target(tenant.load(null)));
    }
}
