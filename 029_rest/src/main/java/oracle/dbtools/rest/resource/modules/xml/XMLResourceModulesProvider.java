/*
 * Injectable implementation of XMLResourceModules; it holds no state and its constructor does
 * nothing.
 */
package oracle.dbtools.rest.resource.modules.xml;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Provides {@link XMLResourceModules}.
 */
@Provides
public class XMLResourceModulesProvider implements XMLResourceModules {

  @Inject
  XMLResourceModulesProvider() {
  }
}
