/*
 * Exposes the type whose dependency could not be satisfied.
 */
package oracle.dbtools.injector;

public interface DependencyNotAvailableTrait
{
  Class<?> type();
}
