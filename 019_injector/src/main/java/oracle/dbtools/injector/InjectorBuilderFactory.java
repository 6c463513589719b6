/*
 * Service-loaded factory for named injector builders and for template builders over a reflection
 * strategy.
 */
package oracle.dbtools.injector;

import oracle.dbtools.plugin.api.types.TypeReflections;

public interface InjectorBuilderFactory
{
  Injector.Builder builder(String name);
  
  InjectorTemplate.Builder template(TypeReflections types);
}
