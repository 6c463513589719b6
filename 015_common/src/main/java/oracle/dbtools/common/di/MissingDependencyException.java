/*
 * Surfaces the injector's missing dependency failure as this package's
 * DependencyInjectionException subtype.
 */
package oracle.dbtools.common.di;

public class MissingDependencyException extends DependencyInjectionException {

  MissingDependencyException(oracle.dbtools.injector.impl.MissingDependencyException e) {
    super(e);
  }

  private static final long serialVersionUID = -458225827171983451L;
}
