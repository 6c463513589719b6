package oracle.dbtools.rest.resource.modules;

import oracle.dbtools.http.routes.RoutePattern;

/**
 * Compiles the route patterns of resource modules and their templates.
 */
public interface ResourceModulePatterns {

  /**
   * The pattern of a template of a module: the module prefix followed by the template pattern.
   */
  RoutePattern servicePattern(String modulePrefix, String templatePattern, int priority);
}
