/*
 * Common node contract of attributes plus a type, where only DIRECTORY reports that it can have
 * children.
 */
package oracle.dbtools.fs.spi;

import java.io.IOException;
import java.nio.file.attribute.BasicFileAttributes;

public interface FileSystemNode {

    BasicFileAttributes readAttributes() throws IOException;

    Type type();

    public static enum Type {
        DIRECTORY, FILE;

        public boolean hasChildren() {
            return DIRECTORY == this;
        }
    }
}
