/*
 * Turns a static field into a descriptor of a ready-made instance. The constructor asks
 * isInjectable for a qualifier, reads the field's value and collects provided types from the
 * overridable inferProviders, which returns an empty set here. When there are neither inferred
 * providers nor qualifier constraints, it falls back to the field's declared type, then adds boxed
 * or unboxed counterparts and removes ignored service types. If nothing is left, the descriptor is
 * inert: a null instance and a Void qualifier.
 */
package oracle.dbtools.injector.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.injector.InstanceDescriptor;
import oracle.dbtools.plugin.api.types.TypeQualifier;

public class DefaultInstanceDescriptor implements InstanceDescriptor
{
  public DefaultInstanceDescriptor(Set<Class<?>> ignoredServiceTypes, Field field)
  {
    final TypeQualifier<?> constraint = isInjectable(field);

    Set<Class<?>> provides = new LinkedHashSet<>();
    Object instance        = null;

    if (constraint != null)
    {
      try
      {
        field.setAccessible(true);

        // Passing null as the target works because isInjectable admits only static fields.
        instance = field.get(null);

        if (instance != null)
        {
          provides = inferProviders(field, instance);

          if (provides.isEmpty() && constraint.isEmpty())
          {
            // With a non-empty qualifier and no inferred providers, provides stays empty and the
            // descriptor ends up inert.
            provides.add(field.getType());
          }

          addBoxedTypes(provides);
          provides = DefaultProviderDescriptor.filterIgnoredServices(provides, ignoredServiceTypes);
        }
      }
      catch (IllegalArgumentException e)
      {
        throw DependencyInjectionException.illegalArgument(field, e);
      }
      catch (IllegalAccessException e)
      {
        throw DependencyInjectionException.illegalAccess(field, e);
      }
    }

    // A null field value and a set whose types were all ignored both leave provides empty, which
    // makes the descriptor non-injectable.
    final boolean injectable = !provides.isEmpty();
    
    this.instance   = injectable ? instance : null;
    this.constraint = injectable ? constraint : TypeQualifier.provides(Void.class);
    this.provides   = provides;
  }

  @Override
  public TypeQualifier<?> constraint()
  {
    return constraint;
  }

  @Override
  public Object instance()
  {
    return instance;
  }

  @Override
  public Set<Class<?>> provides()
  {
    return provides;
  }
  
  protected Set<Class<?>> inferProviders(Field field, Object instance)
  {
    return new LinkedHashSet<>();
  }

  /**
   * Returns a qualifier built from the field's type and annotations only for static final fields
   * with at least one annotation; otherwise it returns null, which the constructor treats as not
   * injectable.
   */
  protected TypeQualifier<?> isInjectable(Field field)
  {
    final int modifiers = field.getModifiers();
    
    if (Modifier.isFinal(modifiers) && Modifier.isStatic(modifiers))
    {
      final Annotation[] annotations = field.getAnnotations();
  
      if (annotations.length > 0)
      {
        TypeQualifier<?> qualifier = TypeQualifier.from(field.getType(), annotations);
  
        return qualifier;
      }
    }
    
    return null;
  }
  
  private void addBoxedTypes(final Set<Class<?>> provides)
  {
    for (final Class<?> type : provides)
    {
      if (type.isPrimitive())
      {
        provides.add(__PrimitiveTypes.box(type));
      }
      else if (__PrimitiveTypes.isBoxedType(type))
      {
        provides.add(__PrimitiveTypes.unbox(type));
      }
    }
  }

  
  private final TypeQualifier<?> constraint;
  private final Object instance;
  private final Set<Class<?>> provides;
}
