package oracle.dbtools.rest.resource.modules;

import javax.inject.Inject;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Compiles module template patterns: legacy URI templates (holding <code>{</code>) keep the
 * priority given; the others are route patterns (named, glob or literal).
 */
@Provides
public class ResourceModulePatternsProvider implements ResourceModulePatterns {

  private final RoutePatterns patterns;

  @Inject
  ResourceModulePatternsProvider(RoutePatterns patterns) {
    this.patterns = patterns;
  }

  @Override
  public RoutePattern servicePattern(String modulePrefix, String templatePattern, int priority) {
    String pattern = modulePrefix + templatePattern;
    // A brace anywhere in the joined pattern, prefix included, makes it a URI template. Only that
    // branch takes the priority; route patterns are built without it.
    return pattern.indexOf('{') != -1 ? patterns.uriTemplate(pattern, priority) : patterns.routePattern(pattern);
  }
}
