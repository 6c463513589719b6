package oracle.dbtools.standalone;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.Properties;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.SortedProperties;

/**
 * Converts a legacy apex.properties file in the configuration folder into the newer standalone
 * setting names.
 */
public class ApexProperties {

    public ApexProperties(final Path confDirectory) {
        this.conf = confDirectory.resolve(APEX_PROPERTIES);
    }

    /**
     * Returns the new-style properties and deletes the old file, so the migration runs only once.
     * With no old file it returns an empty set. If loading fails, the IOException propagates and
     * the old file is kept.
     */
    Properties migrate() throws IOException {
        final Properties props = new SortedProperties();

        final Properties old = new Properties();
        if (Files.exists(conf)) {
            try (Reader reader = Files.reader(conf)) {
                old.load(reader);

                // Each call copies one old key to its new name, e.g. "http.port=8080" becomes
                // "jetty.port=8080". Keys missing from the old file are left out, not set to empty.
                migrate(props, old, "standalone.static.do.not.prompt",
                    APEX_IMAGES_DONT_PROMPT_PROP);
                migrate(props, old, "standalone.static.path", APEX_IMAGES_PROP);

                migrate(props, old, "standalone.context.path", CONTEXT_PATH);
                migrate(props, old, "standalone.static.context.path", STATIC_CONTEXT_PATH);
                migrate(props, old, "jetty.port", HTTP_PORT_PROP);

                // remove the old apex.properties file
                Files.delete(conf);
            }
        }

        return props;
    }

    /**
     * Copies the value of {@code oldName} in {@code old}, if present, into {@code props} under
     * {@code name}.
     *
     * @param props
     * @param old
     * @param name
     * @param oldName
     */
    private void migrate(final Properties props, final Properties old, final String name,
        final String oldName) {
        final String value = old.getProperty(oldName);
        if (value != null) {
            props.put(name, value);
        }
    }

    private final Path conf;

    /**
     * User should not be prompted about how to handle differences between extracted APEX image
     * files and image files from newly installed APEX instance
     */
    private static final String APEX_IMAGES_DONT_PROMPT_PROP = "apex.images.do.not.prompt";

    /**
     * Folder containing APEX images such as icons and pictures
     */
    private static final String APEX_IMAGES_PROP = "apex.images";

    /**
     * Name of file for APEX specific configuration settings
     */
    private static final String APEX_PROPERTIES = "apex.properties";

    /**
     * Context path for application
     */
    private static final String CONTEXT_PATH = "context.path";

    /**
     * Port to use for HTTP connections
     */
    private static final String HTTP_PORT_PROP = "http.port";

    /**
     * Context path for static images
     */
    private static final String STATIC_CONTEXT_PATH = "static.context.path";

}
