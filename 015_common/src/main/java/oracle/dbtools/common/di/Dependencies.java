/*
 * Extends the injector's dependency lookup with checks for qualified types, provider class
 * listings, and qualified instances.
 */
package oracle.dbtools.common.di;

import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.types.TypeQualifier;

public interface Dependencies extends oracle.dbtools.injector.Dependencies {
  boolean canProvide(TypeQualifier<?> type);

  Iterable<Class<?>> providers(Class<?> qualifier);
  
  <T> Iterable<Instances.QualifiedInstance<T>> qualifiedInstances(Class<T> type);

}
