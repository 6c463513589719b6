package oracle.dbtools.common.reflect;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Provides access to {@link FileResource}s.
 */
public interface FileResourceFactory {
  
  /**
   * Returns a handle to a {@link FileResource} for the provided path.
   * 
   * @param path A relative path.
   * 
   * @return A handle to a {@link FileResource} for <code>path</code>.
   *   
   * @throws IOException If an I/O error occurred.
   */
  FileResource get(String path) throws IOException;
  
  /**
   * Creates a {@link FileResourceFactory} for the provided path.
   */
  static FileResourceFactory from(Path root) {
    // Paths passed to get are resolved against root, and the file need not exist yet.
    return new FileSystemResources(root);
  }

}
