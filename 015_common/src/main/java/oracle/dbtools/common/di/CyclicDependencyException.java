/*
 * Surfaces the injector's cyclic dependency failure as this package's DependencyInjectionException
 * subtype.
 */
package oracle.dbtools.common.di;

public class CyclicDependencyException extends DependencyInjectionException {
  CyclicDependencyException(oracle.dbtools.injector.impl.CyclicDependencyException e) {
    super(e);
  }

  private static final long serialVersionUID = -2773246687156939367L;
}
