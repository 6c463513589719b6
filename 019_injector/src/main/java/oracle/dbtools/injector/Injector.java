/*
 * Central injector contract that combines instance lookup, dependency queries, type location,
 * factory creation and closing. Its nested Builder configures a new injector: providers are
 * registered by qualifier through add or set, the template holding reflection, failure-callback
 * and singleton settings is swapped as a whole, and build produces the injector. The
 * injectionFailures and singletonAnnotation defaults never change a template in place; they copy
 * the current one through modify, change one setting and install the copy with
 * template(InjectorTemplate).
 */
package oracle.dbtools.injector;

import java.lang.annotation.Annotation;
import java.util.Map;

import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.types.TypeLocator;
import oracle.dbtools.plugin.api.types.TypeQualifier;

public interface Injector extends InstanceLocator, Dependencies, TypeLocator, Factory, AutoCloseable
{
  interface Builder extends InstanceLocator
  {
    default Builder add(Class<?> service, Object provider)
    {
      // The Class overloads of add and set wrap the class in a provides qualifier and then
      // delegate to the qualifier overload.
      return add(TypeQualifier.provides(service), provider);
    }

    Builder add(TypeQualifier<?> service, Object provider);

    Injector build();

    default Builder injectionFailures(InjectionFailures injectionFailures)
    {
      final InjectorTemplate modified = 
        template()
          .modify()
            .injectionFailures(injectionFailures)
          .build();
      
      return template(modified);
    }
    
    Builder name(String name);

    Builder named(Map<String, Object> valuesOf);

    Builder onClose(Runnable callable);

    Injector parent();

    Builder parent(Injector parent);

    default Builder set(Class<?> type, Object provider)
    {
      return set(TypeQualifier.provides(type), provider);
    }

    Builder set(TypeQualifier<?> service, Object provider);
    
    /**
     * Replaces the template with a copy that uses the given singleton annotation.
     * 
     * @param annotation The singleton annotation class.
     * @param delegateToParent Passed on to the template builder.
     * @return builder
     */
    default Builder singletonAnnotation(Class<? extends Annotation> annotation, boolean delegateToParent)
    {
      InjectorTemplate temp = 
        template()
          .modify()
            .singletonAnnotation(annotation, delegateToParent)
          .build();
      
      return template(temp);
    }

    InjectorTemplate template();

    Builder template(InjectorTemplate template);
  }

  /**
   * Redeclared without a throws clause, so callers of close need not handle the checked Exception
   * of AutoCloseable.
   */
  @Override
  void close();

  Builder extend();

  boolean isClosed();

  Builder modify();

  String name();

  InjectorTemplate template();
  
  /**
   * Public entry point to the package-private exception factory.
   */
  static DependencyNotAvailableException notAvailable(Class<?> type)
  {
    return DependencyNotAvailableException.notAvailable(type);
  }
}
