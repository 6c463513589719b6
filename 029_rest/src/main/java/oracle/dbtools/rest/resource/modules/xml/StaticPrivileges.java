/*
 * Gathers privilege definitions once into a single JSONPrivilegeSet and answers authorization
 * questions from it. Definitions come from two sources, read in order: the privilege paths of
 * every registered API description, each added together with its API, and then the privilege paths
 * listed by the manifests, added without an API. Each path is looked up as a class-loader
 * resource. A resource that cannot be found is logged as a warning and skipped. A read failure is
 * logged as severe and skipped, so the constructor still builds a set from whatever loaded.
 * Constraint, mapping and module-privilege lookups are all delegated to that set.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.privileges.json.JSONPrivilegeSet;

@ApplicationScoped
@Provides ({HasAuthorizationMappings.class, StaticPrivileges.class})
public class  StaticPrivileges
         implements HasAuthorizationMappings
                  , ModulePrivileges
{

  private final JSONPrivilegeSet privileges;
  
  @Inject
  StaticPrivileges (Log                    log
                    , StaticManifests      manifests
                    , ClassLoaderResources classLoaderResources
                    , JSONObjects          json
                    , AuthorizationConstraints auth
                    , APIDescriptions      apiDescriptions
                    )
  {
    JSONPrivilegeSet.Dependencies deps = new JSONPrivilegeSet.Dependencies (json, auth, log);
    JSONPrivilegeSet.Builder privileges =
      new JSONPrivilegeSet.Builder (deps);
    // Names come from the API descriptions; each name is resolved back to its description so that
    // its privileges are tied to that API.
    for (String pluginName : apiDescriptions.names()) {
      APIDescription api = apiDescriptions.api (pluginName);
      for (String privilegePath : api.privilegePaths ()) {
        Resource privilegeResource = classLoaderResources.get (privilegePath);
        if (null == privilegeResource) {
          log.warning ("failed to locate module: " + privilegePath);
          continue;
        }
        // try-with-resources closes the stream even when parsing fails. An IOException only drops
        // this one path, and the loop goes on.
        try (InputStream in = privilegeResource.inputStream ()) {
          privileges.add (api, in);
        }
        catch (IOException e) {
          log.severe (e);
        }
      }
    }
    // Manifest privileges are added after all API privileges and carry no API description.
    for (String privilegePath : manifests.privileges ()) {
      Resource privilegeResource = classLoaderResources.get (privilegePath);
      if (null == privilegeResource) {
        log.warning ("failed to locate privilege: " + privilegePath);
        continue;
      }
      try (InputStream in = privilegeResource.inputStream ()) {
        privileges.add (in);
      }
      catch (IOException e) {
        log.severe (e);
      }
    }
    // Nothing can be added after this point; paths that were skipped above are simply absent from
    // the set.
    this.privileges = privileges.build ();
  }
  
  public AuthorizationConstraint authorizationConstraint (HttpServletRequest request) {
    return privileges.authorizationConstraint (request);
  }

  public AuthorizationMappings mappings() {
    return privileges.mappings ();
  }
  
  public String modulePrivilege (String moduleName) {
    return privileges.modulePrivilege (moduleName);
  }
  
}
