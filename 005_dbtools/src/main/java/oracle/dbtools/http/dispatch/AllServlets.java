package oracle.dbtools.http.dispatch;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;

import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Has no behavior of its own; injecting it causes the several servlet types to
 * be loaded.
 */
@Provides
public class AllServlets {
  /**
   * The parameters are never read; asking for these four iterables is what makes each servlet type
   * get loaded.
   */
  @Inject
  AllServlets(Iterable<Servlet> servlets,
      Iterable<HttpServlet> httpServlets,
      Iterable<HttpServletBase> httpServletBases,
      Iterable<DispatchableServlet> dispatchableServlets) {

  }
}
