/*
 * Finds static web resources by relative path across an ordered set of root URIs: the www/
 * directories found on the context class loader's classpath, plus any added through addLocation.
 * When searchStatic is set, it also falls back to a project-relative source folder. All state is
 * static and shared. reset runs at class load and again in setup and teardown, which drops
 * locations added earlier. uri returns the first existing match, with each root chosen by locale
 * preference.
 */
package oracle.dbtools.rt.web.content;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.uri.URISandbox;
import oracle.dbtools.common.util.FilePathSyntax;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Projects;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.rt.locale.LocalePreference;

public abstract class StaticContent {

    private StaticContent() {

    }

    public static void setup(final boolean searchStatic) {
        reset();
        StaticContent.searchStatic = searchStatic;
    }

    /**
     * Returns null for paths that FilePathSyntax rejects. Otherwise it searches the roots in the
     * order they were added, and the first existing resource wins. The project fallback receives
     * the path as given, not the normalized one.
     */
    public static URI uri(final LocalePreference localePreference,
                          final String resourcePath) {
        final String normalizedPath = normalizePath(resourcePath);
        URI uri = null;
        if (FilePathSyntax.isValid(resourcePath,
                    true)) {
            for (final URI root : SEARCH_LOCATIONS) {
                uri = search(localePreference,
                             root,
                             normalizedPath);
                if (uri != null) break;
            }
            if ((uri == null) && (searchStatic)) uri = search(localePreference,
                                                              staticResources(),
                                                              resourcePath);
        }
        return uri;
    }

    protected static URI search(final LocalePreference localePreference,
                                final URI root,
                                final String resourcePath) {
        URI uri = null;
        // The locale preference picks the root to search, and the path is resolved inside a
        // sandbox on that root; a null from the sandbox means no resource under this root.
        final URI l8nRoot = localePreference.choose(root);
        final URISandbox sandbox = URISandbox.sandbox(l8nRoot);
        final URI resource = sandbox.uri(resourcePath);
        if (resource != null) {
            final URIs.Status status = URIs.status(resource);
            // Folders count as found here, which lets ContentRules tell folders from files and
            // redirect.
            if (URIs.Status.DOES_NOT_EXIST != status) uri = resource;
        }
        return uri;
    }

    /**
     * Parses the path as a URI and keeps only its path component, so any query or fragment text is
     * dropped.
     */
    static String normalizePath(final String resourcePath) {
        if (resourcePath == null) return null;
        return URIs.create(resourcePath)
                                        .getPath();
    }

    /**
     * The location is resolved against www/ and added only if that directory exists.
     */
    static void addLocation(final URI location) {
        final URI staticLocation = staticLocation(location);

        if (URIs.exists(staticLocation)) SEARCH_LOCATIONS.add(staticLocation);
    }

    /**
     * Clears the fallback flag, the locale preferences and the locations, then rescans the
     * classpath for www/ roots. Any failure, including a bad URL syntax, is rethrown as
     * unrecoverable.
     */
    static void reset() {
        searchStatic = false;
        LocalePreference.reset();
        SEARCH_LOCATIONS.clear();
        try {
            final Enumeration<URL> cpRoots = Thread.currentThread()
                                                     .getContextClassLoader()
                                                     .getResources(STATIC_PREFIX);

            while (cpRoots.hasMoreElements()) {
                final URL cpRoot = cpRoots.nextElement();
                if (cpRoot != null) {
                    final URI uri = cpRoot.toURI();

                    final boolean exists = URIs.exists(uri);
                    if (exists) SEARCH_LOCATIONS.add(uri);
                }
            }
        } catch (final Exception e) {
            throw UnrecoverableException.unrecoverable(e);
        }
    }

    static void setup() {
        setup(true);
    }

    public static void teardown() {
        reset();
    }

    private static URI staticLocation(final URI location) {
        return URIs.resolve(location,
                            STATIC_PREFIX);
    }

    /**
     * Resolves ../static/src/main/resources/www/ against the project directory, using the
     * canonical path; an IOException is logged and rethrown as unrecoverable.
     */
    private static URI staticResources() {
        try {
            final File project = Projects.project(StaticContent.class);
            final File absPath = new File(project,
                                          STATIC_PATH).getCanonicalFile();
            return Files.uri(Files.file(absPath,
                            STATIC_PREFIX));
        } catch (final IOException e) {
            LOG.severe(e);
            throw UnrecoverableException.unrecoverable(e);
        }
    }

    private static final Log LOG = Log.get(StaticContent.class);
    private static final Set<URI> SEARCH_LOCATIONS = new LinkedHashSet<>();
    private static boolean searchStatic = false;

    private static final String STATIC_PATH = "../static/src/main/resources/";

    private static final String STATIC_PREFIX = "www/";

    static {
        // Loads the classpath locations once when the class loads, so uri works before setup is
        // called.
        reset();
    }
}
