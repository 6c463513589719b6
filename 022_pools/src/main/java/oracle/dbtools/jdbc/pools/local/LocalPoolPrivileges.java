/*
 * Reads each *.json file under the pool folder's metadata/privileges/ into a JSONPrivilegeSet when
 * constructed. Authorization-constraint, mapping and module-privilege queries are then delegated
 * to that set. LocalPoolModules receives an instance of this class so that its modules are built
 * with these privileges.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.jdbc.pools.JDBCPoolPrivileges;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.privileges.json.JSONPrivilegeSet;

class LocalPoolPrivileges implements JDBCPoolPrivileges {
  
  private final JSONPrivilegeSet privileges;
  
  public LocalPoolPrivileges(Log log, JSONPrivilegeSet.Dependencies deps, Path poolFolder) {
    JSONPrivilegeSet.Builder privileges = new JSONPrivilegeSet.Builder(deps);
    Path privilegesFolder = poolFolder.resolve("metadata/privileges/");
    // A missing folder yields a set built from no files and only a finer-level log entry.
    if (Files.exists(privilegesFolder)) {
      try (DirectoryStream<Path> children = Files.newDirectoryStream(privilegesFolder, "*.json")) {
        for (Path child : children) {
          try (InputStream in = Files.newInputStream(child)) {
            privileges.add(in);
          } catch (IOException ex) {
            log.severe(ex);
          }
        }
      } catch (IOException ex) {
        log.severe(ex);
      }
    } else {
      log.finer(privilegesFolder.toString() + " does not exist");
    }
    this.privileges = privileges.build();
  }

  public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
    return privileges.authorizationConstraint(request);
  }

  public AuthorizationMappings mappings() {
    return privileges.mappings();
  }

  /**
   * The answer comes entirely from the loaded JSON files; files added after construction are not
   * seen until a new instance is created.
   */
  public String modulePrivilege(String moduleName) {
    return privileges.modulePrivilege(moduleName);
  }

}
