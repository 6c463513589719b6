/*
 * Unchecked injector error raised when no provider exists for a type; it keeps that type and
 * builds a localizable message keyed DEPENDENCY_NOT_AVAILABLE, with the type's name as its
 * argument.
 */
package oracle.dbtools.injector;

import oracle.dbtools.injector.impl.InjectorMessages;

public class DependencyNotAvailableException extends InjectorException
  implements DependencyNotAvailableTrait
{
  private final Class<?> type;

  protected DependencyNotAvailableException(Class<?> type)
  {
    super(
      translatableMessage(
        InjectorMessages.class,
        "DEPENDENCY_NOT_AVAILABLE",
        "",
        type.getName()),
      null);

    this.type = type;
  }

  @Override
  public Class<?> type()
  {
    return type;
  }

  /**
   * Package-level factory; code outside this package reaches it through Injector.notAvailable.
   */
  static DependencyNotAvailableException notAvailable(Class<?> type)
  {
    return new DependencyNotAvailableException(type);
  }

  private static final long serialVersionUID = 9083105468386096215L;

}
