/*
 * One edge of the dependency graph: a TypeDependency paired with the implementation classes found
 * to satisfy it, kept in insertion order with duplicates allowed. Kind queries delegate to the
 * dependency, and external reports an edge with no implementations, which must then be supplied
 * from outside the graph. Equality combines the dependency with __Iterables.equivalent over the
 * implementation lists.
 */
package oracle.dbtools.injector.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.plugin.api.types.TypeDependency;
import oracle.dbtools.plugin.api.types.TypeQualifier;

class DependencyArc
{
  DependencyArc(TypeDependency dependency, Class<?> implementation)
  {
    this.dependency = dependency;
    
    // A null implementation creates an arc with no implementations yet, which stays external until
    // add is called.
    if (implementation != null)
    {
      implementations.add(implementation);
    }
  }
  
  @Override
  public boolean equals(final Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    final DependencyArc other = (DependencyArc) obj;
    if (dependency == null)
    {
      if (other.dependency != null)
        return false;
    }
    else if (!dependency.equals(other.dependency))
      return false;
    if (implementations == null)
    {
      if (other.implementations != null)
        return false;
    }
    else if (!__Iterables.equivalent(implementations, other.implementations))
      return false;
    return true;
  }
  
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((dependency == null) ? 0 : dependency.hashCode());
    result =
      prime * result + ((implementations == null) ? 0 : implementations.hashCode());
    return result;
  }

  @Override
  public String toString()
  {
    final StringBuilder builder = new StringBuilder();
    builder.append("DependencyArc [dependency=");
    builder.append(dependency);
    builder.append(", implementations=");
    builder.append(implementations);
    builder.append("]");
    return builder.toString();
  }

  /**
   * Rejects null with NullPointerException, keeps duplicates and returns this so additions can be
   * chained.
   */
  DependencyArc add(Class<?> implementation)
  {
    Objects.requireNonNull(implementation);
    implementations.add(implementation);
    return this;
  }
  
  TypeQualifier<?> constraints()
  {
    return dependency.qualifier();
  }

  TypeDependency dependency()
  {
    return dependency;
  }

  /**
   * @return If boolean value is true then dependency is not resolvable internally and therefore
   * needs to be provided externally.
   */
  boolean external()
  {
    // Example: an arc built with a null implementation and no later add is external.
    return __Iterables.nullOrEmpty(implementations);
  }
  
  boolean hasMultiple()
  {
    return TypeDependency.Kind.MULTIPLE == kind();
  }
  
  /**
   * All implementations for this dependency.
   * 
   * @return If empty then no implementation was found, therefore the dependency is
   * not resolvable internally. In other words, it must be provided externally.
   */
  Iterable<Class<?>> implementations()
  {
    return implementations;
  }
  
  /**
   * Only the REQUIRED kind counts as direct; PROVIDER, MULTIPLE and OPTIONAL kinds do not.
   */
  boolean isDirectDependency()
  {
    return TypeDependency.Kind.REQUIRED == kind();
  }

  TypeDependency.Kind kind()
  {
    return dependency.kind();
  }

  Class<?> type()
  {
    return dependency.type();
  }
  
  /**
   * True for PROVIDER-kind dependencies, whose target is obtained through a provider.
   */
  boolean viaProvider()
  {
    return TypeDependency.Kind.PROVIDER == kind();
  }
 
  /**
   * Mutable and returned as is by implementations(), so callers see later add calls.
   */
  private final List<Class<?>> implementations = new ArrayList<>();
  private final TypeDependency dependency;
}
