/*
 * Wraps the injector's dependency-not-available failure for a given class; notAvailable is the
 * only way to create one.
 */
package oracle.dbtools.common.di;

import oracle.dbtools.injector.DependencyNotAvailableTrait;
import oracle.dbtools.injector.Injector;

public final class DependencyNotAvailableException extends DependencyInjectionException
    implements DependencyNotAvailableTrait {
  private DependencyNotAvailableException(
      oracle.dbtools.injector.DependencyNotAvailableException cause) {
    super(cause);
  }

  public Class<?> type() {
    // The cast holds because the sole constructor passes exactly that exception type up as the
    // cause.
    return ((oracle.dbtools.injector.DependencyNotAvailableException) this.getCause()).type();
  }

  public static DependencyNotAvailableException notAvailable(Class<?> type) {
    return new DependencyNotAvailableException(Injector.notAvailable(type));
  }

  private static final long serialVersionUID = 795605905347760140L;
}
