/*
 * path reads ORACLE_BASE from the injected environment. oracleHomes finds the central inventory
 * through the first readable oraInst.loc that sets inventory_loc, then parses
 * ContentsXML/inventory.xml there. Each HOME element not marked removed becomes a Home, and the
 * one whose location equals ORACLE_HOME is flagged as the default. A missing inventory, or an I/O
 * or XML parse failure, yields an empty list.
 */
package oracle.dbtools.common.environment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.inject.Inject;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Finds the base folder from the {@code ORACLE_BASE} environment variable and the homes from the
 * central inventory named in {@code oraInst.loc}.
 */
@Provides
public class OracleBaseImpl implements OracleBase {

    @Inject
    public OracleBaseImpl(final EnvironmentVariables env) {
        this.env = env;
    }

    @Override
    public Path path() {
        final String base = env.getenv("ORACLE_BASE");
        // Null when ORACLE_BASE is unset, as the interface allows.
        return base == null ? null : Paths.get(base);
    }

    @Override
    public Iterable<OracleHome> oracleHomes() {
        final List<OracleHome> homes = new ArrayList<>();
        final Path inventory = inventory();
        if (inventory == null) {
            return homes;
        }
        final Path file = inventory.resolve("ContentsXML").resolve("inventory.xml");
        if (!Files.isRegularFile(file)) {
            return homes;
        }
        try (InputStream in = Files.newInputStream(file)) {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refusing DOCTYPE declarations means the parser reads no DTD or external entity that
            // the inventory file names. Such a file fails to parse and lists no homes.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final NodeList list = factory.newDocumentBuilder().parse(in).getElementsByTagName("HOME");
            // Read once before the loop. A home is the default only when ORACLE_HOME is set and
            // Path.equals matches it to LOC; that comparison does not resolve symbolic links or
            // relative forms.
            final String defaultHome = env.getenv("ORACLE_HOME");
            for (int i = 0; i < list.getLength(); ++i) {
                final Element home = (Element) list.item(i);
                final String removed = home.getAttribute("REMOVED");
                // REMOVED is matched case-insensitively against T or true. A missing attribute
                // matches neither, so that home is kept.
                if ("T".equalsIgnoreCase(removed) || "true".equalsIgnoreCase(removed)) {
                    continue;
                }
                final Path path = Paths.get(home.getAttribute("LOC"));
                final boolean isDefault = defaultHome != null && Paths.get(defaultHome).equals(path);
                homes.add(new Home(home.getAttribute("NAME"), path, isDefault));
            }
        } catch (final IOException | javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            // an unreadable inventory lists no homes
        }
        return homes;
    }

    /**
     * The central inventory folder, from {@code inventory_loc} in {@code /etc/oraInst.loc} (or the
     * one in {@code /var/opt/oracle}).
     */
    private static Path inventory() {
        // The locations are tried in order. A file that cannot be read, or that has no
        // inventory_loc, falls through to the next location, and null means no inventory was
        // found.
        for (final String loc : new String[] { "/etc/oraInst.loc", "/var/opt/oracle/oraInst.loc" }) {
            final Path file = Paths.get(loc);
            if (Files.isRegularFile(file)) {
                final Properties props = new Properties();
                try (InputStream in = Files.newInputStream(file)) {
                    props.load(in);
                } catch (final IOException e) {
                    continue;
                }
                final String inventory = props.getProperty("inventory_loc");
                if (inventory != null) {
                    // Trimmed because Properties.load drops leading whitespace from a value but
                    // keeps trailing whitespace.
                    return Paths.get(inventory.trim());
                }
            }
        }
        return null;
    }

    private static final class Home implements OracleHome {

        Home(final String name, final Path path, final boolean isDefault) {
            this.name = name;
            this.path = path;
            this.isDefault = isDefault;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public Path path() {
            return path;
        }

        @Override
        public boolean isDatabaseHome() {
            // A home counts as a database home when it contains bin/oracle. Files.exists also
            // gives false when existence cannot be determined.
            return Files.exists(path.resolve("bin").resolve("oracle"));
        }

        @Override
        public boolean isDefault() {
            return isDefault;
        }

        /**
         * Read from the home's {@code inventory/ContentsXML/comps.xml} (the version of its first
         * component).
         */
        @Override
        public String version() {
            final Path comps = path.resolve("inventory").resolve("ContentsXML").resolve("comps.xml");
            if (!Files.isRegularFile(comps)) {
                return null;
            }
            try (InputStream in = Files.newInputStream(comps)) {
                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                final NodeList list = factory.newDocumentBuilder().parse(in).getElementsByTagName("COMP");
                // Only the first COMP element is read. Per DOM, getAttribute returns an empty
                // string rather than null when VER is absent. Any read or parse error falls to the
                // catch and gives null.
                return list.getLength() == 0 ? null : ((Element) list.item(0)).getAttribute("VER");
            } catch (final Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return name + " " + path;
        }

        private final String name;
        private final Path path;
        private final boolean isDefault;
    }

    private final EnvironmentVariables env;
}
