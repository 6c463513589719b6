/*
 * Entry point that finds an InjectorBuilderFactory implementation through ServiceLoader on a given
 * class loader and forwards template and builder requests to it.
 */
package oracle.dbtools.injector;

import java.lang.annotation.Annotation;
import java.util.Arrays;

import oracle.dbtools.plugin.api.types.TypeReflections;

public class Injectors
{
  Injectors(InjectorBuilderFactory injectorBuilderFactory)
  {
    this.injectorBuilderFactory = injectorBuilderFactory;
  }
  
  public Injectors(ClassLoader loader)
  {
    // Throws IllegalStateException if the loader exposes no implementation; the first one found is
    // used.
    this(
      Providers.<InjectorBuilderFactory>provider(
        loader, 
        InjectorBuilderFactory.class));
  }
  
  public InjectorTemplate.Builder template(TypeReflections types)
  {
    return injectorBuilderFactory.template(types);
  }

  public Injector.Builder builder(String scopeName, Iterable<Class<? extends Annotation>> scopeAnnotations)
  {
    return injectorBuilderFactory.builder(scopeName);
  }

  public Injector.Builder builder(String scopeName, Class<? extends Annotation> scopeAnnotations)
  {
    // Wraps the single annotation in a one-element list and delegates to the Iterable overload.
    return builder(scopeName, Arrays.asList(scopeAnnotations));
  }
  
  private final InjectorBuilderFactory injectorBuilderFactory; 
}
