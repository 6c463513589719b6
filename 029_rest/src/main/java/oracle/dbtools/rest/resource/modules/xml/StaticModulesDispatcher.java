/*
 * Serves requests for statically defined modules by handing both the dispatch decision and the
 * request handling to one servlet, built from the modules' metadata and the resource generators.
 * The container first asks canDispatch for a score, then calls service; both calls reach the same
 * delegate.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;

@Priority(Integer.MAX_VALUE-1)
@Provides (DispatchableServlet.class)
public class StaticModulesDispatcher extends DispatchableServletBase {

  private final DispatchableServlet dispatcher;
  private static final long serialVersionUID = 1498140755873809726L;
  
  @Inject
  StaticModulesDispatcher (DispatchableServletDependencies deps
                           , StaticModules                 modules
                           , ResourceGenerators            generators
                           )
  {
    super (deps);
    // The delegate is built once per instance here, so every later canDispatch and service call
    // goes to this same object.
    this.dispatcher = modules.metadata ().dispatcher (deps, generators);
  }
  
  // The score is whatever the delegate returns; this class adds no matching rules of its own.
  public DispatchScore canDispatch(ServletRequest request) {
    return dispatcher.canDispatch (request);
  }
  
  protected void service (HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    dispatcher.service (req, resp);
  }
  
}
