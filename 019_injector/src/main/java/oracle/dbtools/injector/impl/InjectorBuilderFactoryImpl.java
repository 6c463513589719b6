/*
 * Hands out injector and template builders by delegating to InjectorImpl and InjectorTemplateImpl,
 * so callers only ever see the factory interface.
 */
package oracle.dbtools.injector.impl;

import oracle.dbtools.injector.Injector;
import oracle.dbtools.injector.InjectorBuilderFactory;
import oracle.dbtools.injector.InjectorTemplate;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The factory that {@code Injectors} finds through {@code META-INF/services}.
 */
public class InjectorBuilderFactoryImpl implements InjectorBuilderFactory
{
  @Override
  public Injector.Builder builder(String name)
  {
    return InjectorImpl.builder(name);
  }

  @Override
  public InjectorTemplate.Builder template(TypeReflections types)
  {
    // The template builder it returns already has the given types set.
    return InjectorTemplateImpl.builder().types(types);
  }
}
