/*
 * Builds a pool folder's resource module set once, when constructed, by passing each *.xml file
 * under metadata/modules/ to an XMLResourceModuleSet builder. The builder also holds the pool's
 * privileges, so modules are built against them, and metadata() returns that fixed set.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.jdbc.pools.JDBCPoolModules;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;

/**
 * A JDBCPoolModules implementation for local pools (i.e. folders
 * containing module metadata files in the associated
 * metadata/modules/ directory).
 */
class LocalPoolModules implements JDBCPoolModules {
  
  private final XMLResourceModuleSet modules;
  
  LocalPoolModules(
    Log         log,
    XMLResourceModuleSet.Dependencies  deps,
    LocalPoolPrivileges  privileges,
    Path        folder
  ) {
    XMLResourceModuleSet.Builder modules = new XMLResourceModuleSet.Builder(deps)
                                               .modulePrivileges(privileges);
    Path metadataFolder = folder.resolve("metadata/modules/");
    // When the folder is missing, a finer-level log entry is the only trace, and the built set
    // contains no modules.
    if (Files.exists(metadataFolder)) {
      try (DirectoryStream<Path> children = Files.newDirectoryStream(metadataFolder, "*.xml")) {
        for (Path child : children) {
          try (InputStream in = Files.newInputStream(child)) {
            modules.add(in, log);
          } catch (Throwable t) {
            log.severe("Error occurred reading: " + child.toString());
            log.severe(t);
          }
        }
      } catch (IOException ex) {
        // If the directory listing itself cannot be opened, the error is logged and the builder
        // still builds whatever it holds.
        log.severe(ex);
      }
    } else {
      log.finer(metadataFolder.toString() + " does not exist");
    }
    this.modules = modules.build();
  }
  
  @Override
  public XMLResourceModuleSet metadata() {
    return modules;
  }

}
