package oracle.dbtools.common.reflect;

import java.nio.file.Path;

import javax.tools.StandardLocation;

public interface FileResourceFactoryFactory {
  /**
   * Returns a {@link FileResourceFactoryFactory} for the given <code>root</code> path.
   * 
   * @param root A valid path for the file system.
   * 
   * @return A {@link FileResourceFactoryFactory} for <code>root</code>.
   */
  static FileResourceFactoryFactory using(Path root) {
    // Class output is rooted at root. Source output goes to ../generated-sources/annotations
    // beside it, and only if that directory exists when this is called.
    return new FileSystemResourcesFactory(root);
  }
  
  FileResourceFactory factoryFor(StandardLocation location);
}
