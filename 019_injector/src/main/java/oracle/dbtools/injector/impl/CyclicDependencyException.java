/*
 * Error reporting that the dependency graph has cycles; it keeps each cyclic path of classes
 * linked by type dependencies and passes their string form as the message's single argument.
 */
package oracle.dbtools.injector.impl;

import oracle.dbtools.plugin.api.types.TypeDependency;

public class CyclicDependencyException extends DependencyInjectionException
{
  private final Iterable<Path<Class<?>,TypeDependency>> paths;

  /**
   * Package-private, so only code in this package can raise it.
   */
  CyclicDependencyException(Iterable<Path<Class<?>,TypeDependency>> paths)
  {
    super(
      translatableMessage(
        InjectorMessages.class,
        "CYCLIC_DEPENDENCY",
        "Cannot create dependency graph because of the following cylic dependencies: {0}",
        toString(paths))
    );

    this.paths = paths;
  }
  
  public Iterable<Path<Class<?>,TypeDependency>> paths()
  {
    return paths;
  }
  
  private static String toString(Iterable<Path<Class<?>,TypeDependency>> paths)
  {
    return paths.toString();
  }
  
  private static final long serialVersionUID = -2773246687156939367L;

}
