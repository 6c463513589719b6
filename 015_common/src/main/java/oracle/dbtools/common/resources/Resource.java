package oracle.dbtools.common.resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * Content found at a path of a {@link Resources} tree.
 */
public interface Resource {

    /**
     * Open the content; the caller closes the stream.
     */
    InputStream inputStream() throws IOException;

    /**
     * @return the path the resource was found at
     */
    String path();
}
