/*
 * Callback told when a multiple or optional injection of a type, requested by a referring class,
 * fails.
 */
package oracle.dbtools.injector;

public interface InjectionFailures
{
  void multipleInjectionFailed(Class<?> type, Class<?> referring, InjectorException failure);
  
  void optionalInjectionFailed(Class<?> type, Class<?> referring, InjectorException failure);
}
