/*
 * Settings bundle for injectors: the reflection strategy, failure callbacks and singleton
 * annotation. Changes go through modify, whose builder's build yields a template, and equals and
 * hashCode are redeclared as part of the contract.
 */
package oracle.dbtools.injector;

import java.lang.annotation.Annotation;

import oracle.dbtools.plugin.api.types.TypeReflections;

public interface InjectorTemplate
{
  public interface Builder
  {
    InjectorTemplate build();
    
    Builder injectionFailures(InjectionFailures injectionFailures);

    Builder singletonAnnotation(Class<? extends Annotation> singletonAnnotation, boolean delegateToParent);
    
    Builder types(TypeReflections types);
  }
  
  boolean equals(Object object);
  
  int hashCode();
  
  Builder modify();

  /**
   * Reflection strategy used by low level functionality. 
   * 
   * @return The strategy.
   */
  TypeReflections types();
}
