/*
 * Decides which service types a provider class is registered under: its directly declared
 * interfaces, else its direct abstract superclass, else the class itself. Ignored service types
 * are removed before the last fallback, so a class whose only interfaces are all ignored is
 * registered as itself, not under its abstract superclass.
 */
package oracle.dbtools.injector.impl;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.injector.ProviderDescriptor;

class DefaultProviderDescriptor implements ProviderDescriptor
{
  DefaultProviderDescriptor(Set<Class<?>> ignoredServiceTypes, Class<?> type)
  {
    Set<Class<?>> provides = Collections.emptySet();

    // Only interfaces declared directly on the class count, not those it inherits.
    provides = asSet(type.getInterfaces());

    if (provides.isEmpty())
    {
      final Class<?> superType = type.getSuperclass();

      // Example: class A with no interfaces that extends abstract B provides B; if B were
      // concrete, A would provide A.
      if (superType != null && !Object.class.equals(superType))
      {
        final int modifiers = superType.getModifiers();

        if (Modifier.isAbstract(modifiers))
        {
          provides = asSet(superType);
        }
      }
    }

    provides = filterIgnoredServices(provides, ignoredServiceTypes);
    
    if (provides.isEmpty())
    {
      provides = asSet(type);
    }

    this.provides = provides;
    this.type     = type;
  }

  @Override
  public Set<Class<?>> provides()
  {
    return provides;
  }

  @Override
  public String toString()
  {
    final StringBuilder builder = new StringBuilder();
    builder.append("DefaultProviderDescriptor [type=");
    builder.append(type);
    builder.append(", provides=");
    builder.append(provides);
    builder.append("]");
    return builder.toString();
  }

  static Set<Class<?>> filterIgnoredServices(Set<Class<?>> provides, Set<Class<?>> ignoredServiceTypes)
  {
    // Returns the input set itself when either set is empty, and otherwise a new insertion-ordered
    // copy, so callers cannot count on getting a fresh set.
    if (!(provides.isEmpty() || ignoredServiceTypes.isEmpty()))
    {
      final Set<Class<?>> filtered = new LinkedHashSet<>(provides.size());

      for (final Class<?> serviceType : provides)
      {
        if (!ignoredServiceTypes.contains(serviceType))
        {
          filtered.add(serviceType);
        }
      }
      
      return filtered;
    }
    
    return provides;
  }
  
  @SafeVarargs
  private static Set<Class<?>> asSet(final Class<?>... items)
  {
    return new LinkedHashSet<>(Arrays.asList(items));
  }
  
  private final Set<Class<?>> provides;
  private final Class<?> type;
}
