/* Stand-in for the maker's data modeler metadata file loader: a small working replacement that reads the modeler's style sheets from the class path. */
package oracle.dbtools.crest.model.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads the modeler's own files (style sheets of its reports) from the class path.
 */
public final class MetaFileLoader {

    /** Set when the loader serves the web modeler rather than a desktop one. */
    public static boolean DMWEB = false;

    private MetaFileLoader() {
    }

    /**
     * The style sheet of the given file name, from {@code oracle/dbtools/crest/model/metadata/css/};
     * the empty string when there is none.
     */
    public static String getCSSresurceAsString(String name) {
        try (InputStream in = MetaFileLoader.class.getResourceAsStream("css/" + name)) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
