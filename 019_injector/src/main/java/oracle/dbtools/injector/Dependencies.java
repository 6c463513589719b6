/*
 * Query interface for what an injector can supply: whether a qualifier can be satisfied, which
 * classes provide a type, and the qualified instances of a class.
 */
package oracle.dbtools.injector;

import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.types.TypeQualifier;

public interface Dependencies
{
  boolean canProvide(TypeQualifier<?> qualifier);

  default Iterable<Class<?>> providers(Class<?> type)
  {
    return providers(TypeQualifier.provides(type));
  }

  Iterable<Class<?>> providers(TypeQualifier<?> qualifier);

  <T> Iterable<Instances.QualifiedInstance<T>> qualifiedInstances(Class<T> classType);
}
