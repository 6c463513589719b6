/*
 * Supplies file-system resource factories for two output locations. Class output goes to the given
 * root. Source output goes to a sibling generated-sources/annotations directory when that exists.
 * Other locations are refused.
 */
package oracle.dbtools.common.reflect;

import java.io.IOException;
import java.nio.file.Path;

import javax.tools.StandardLocation;

import oracle.dbtools.common.util.Files;

/**
 * {@link FileResourceFactoryFactory} that uses the file system.
 */
final class FileSystemResourcesFactory implements FileResourceFactoryFactory {
  
  private final FileResourceFactory classOutput;
  
  private final FileResourceFactory sourceOutput;

  
  FileSystemResourcesFactory(Path root) {
    this.classOutput = new FileSystemResources(root);
    try {
      // For a root of target/classes this resolves to target/generated-sources/annotations once
      // toRealPath removes the '..'; when the check fails, sourceOutput stays null and
      // SOURCE_OUTPUT requests are refused.
      Path sourcePath = root.resolve("../generated-sources/annotations");
      this.sourceOutput = Files.exists(sourcePath) ? new FileSystemResources(sourcePath.toAbsolutePath().toRealPath()) : null;
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
  
  @Override
  public FileResourceFactory factoryFor(StandardLocation location) {
    switch(location) {
      case CLASS_OUTPUT:
        return classOutput;
      case SOURCE_OUTPUT:
        if(sourceOutput != null) {
          return sourceOutput;
        }
        break;
      default:
        break;
    }
    // Reached for SOURCE_OUTPUT without a source directory and for every other location.
    throw new IllegalArgumentException(location.toString());
  }
}
