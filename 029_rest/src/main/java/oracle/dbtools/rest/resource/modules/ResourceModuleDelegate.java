/*
 * Loads resource modules described in XML into a dispatchable servlet and serves requests through
 * it when they match. service asks the servlet to score the request. Only a matching
 * ResourceHandlerScore is attached to the request and dispatched; anything else returns false
 * without dispatching. The nested Builder collects module XML streams per API description and
 * builds the servlet from them.
 */
package oracle.dbtools.rest.resource.modules;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;

public class ResourceModuleDelegate
    implements HasServletResponse {
  private final DispatchableServlet dispatcher;

  public ResourceModuleDelegate(DispatchableServlet dispatcher) {
    this.dispatcher = dispatcher;
  }

  public boolean service(ServletRequest request, ServletResponse response)
      throws ServletException, IOException {
    DispatchScore score = dispatcher.canDispatch(request);
    // Both checks are required. A matching score of any other type returns false, just like a
    // non-match.
    if (score.isMatch() && score instanceof ResourceHandlerScore) {
      // The score is stored under the attribute that ModulesDispatcherDelegate reads, so
      // downstream servicing can take it from the request.
      HttpServletRequest withScore = HttpRequests
          .getInstance()
          .modify(request)
          .addAttribute("oracle.dbtools.http.servlet.dispatch.score", score)
          .build();
      dispatcher.service(withScore, response);
      return true;
    }
    return false;
  }

  /**
   * Accumulates module content through add, then build wires the result into a
   * ResourceModuleDelegate. add must be called before build for its modules to be included.
   */
  static class Builder {
    private final DispatchableServletDependencies dispatchableDependencies;
    private final ResourceGenerators generators;
    private final XMLResourceModuleSet.Builder modules;

    Builder(
        XMLResourceModuleSet.Dependencies resourceModuleDependencies,
        DispatchableServletDependencies dispatchableDependencies) {
      this.modules =
          new XMLResourceModuleSet.Builder(resourceModuleDependencies);
      this.generators = resourceModuleDependencies.resourceGenerators;
      this.dispatchableDependencies = dispatchableDependencies;
    }
    
    Builder add(APIDescription api, InputStream content) 
        throws IOException {
      modules.add(api, content, null);
      return this;
    }
    
    /**
     * Turns the collected modules into a module set, then asks that set for a dispatcher wired
     * with the servlet dependencies and the generators taken from the module dependencies.
     */
    ResourceModuleDelegate build() {
      XMLResourceModuleSet modules = this.modules.build();
      DispatchableServlet dispatcher =
          modules.dispatcher(dispatchableDependencies, generators);
      return new ResourceModuleDelegate(dispatcher);
    }
  }
}
