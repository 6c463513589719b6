package oracle.dbtools.rest.resource.modules;

import javax.servlet.ServletRequest;

import oracle.dbtools.dispatch.Dispatchable;

/**
 * Finds the resource handlers that may serve a request; the chooser scores each of them.
 */
public interface ResourceModuleLoader {

  /**
   * The candidate handlers for the request, possibly none.
   */
  Iterable<? extends Dispatchable<ServletRequest>> candidates(ServletRequest request);
}
