/*
 * Injector-side wrapper around a TypeDependency that maps its kind onto a local enum and delegates
 * qualifier, type and string form to it. Equality and hash depend only on the wrapped dependency,
 * and the hash is computed once in the constructor.
 */
package oracle.dbtools.injector.impl;

import java.util.Objects;

import oracle.dbtools.plugin.api.types.TypeDependency;
import oracle.dbtools.plugin.api.types.TypeQualifier;

class Dependency
{
  enum Kind
  {
    REQUIRED, MULTIPLE, OPTIONAL, PROVIDER;
  }


  Dependency(TypeDependency delegate)
  {
    this.kind = convert(delegate.kind());
    this.delegate = delegate;
    // Can be cached because the delegate field is final; wrappers of equal dependencies get equal
    // hashes, consistent with equals.
    hashCode = Objects.hash(delegate);
  }
  
  public TypeQualifier<?> qualifier()
  {
    return delegate.qualifier();
  }


  public String description()
  {
    final StringBuilder b = new StringBuilder();

    // Example: a qualifier that prints as Foo gives " requires Foo", with a leading space for
    // appending after a name.
    b.append(" requires ");

    TypeQualifier<?> constraint = qualifier();

    b.append(constraint);

    return b.toString();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) return true;
    if (obj == null) return false;
    if (!(obj instanceof Dependency)) return false;
    Dependency other = (Dependency) obj;
    return Objects.equals(delegate, other.delegate);
  }

  @Override
  public int hashCode()
  {
    return hashCode;
  }
  
  public boolean isOptional()
  {
    return Kind.OPTIONAL == kind;
  }

  @Override
  public String toString()
  {
    return delegate.toString();
  }

  public Class<?> type()
  {
    return delegate.type();
  }
  
  Kind kind()
  {
    return kind;
  }
  
  private Kind convert(TypeDependency.Kind kind)
  {
    switch (kind)
    {
      case PROVIDER:
        return Kind.PROVIDER;
      
      case MULTIPLE:
        return Kind.MULTIPLE;
      
      case OPTIONAL:
        return Kind.OPTIONAL;
        
      // Any other kind, including REQUIRED, becomes REQUIRED.
      default:
        return Kind.REQUIRED;
    }
  }

  private final transient int    hashCode;
  private final transient Kind   kind;
  private final TypeDependency   delegate;
}
