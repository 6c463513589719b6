/*
 * javax.inject Provider that postpones lookup: each get selects the service qualifier from the
 * locator again, so the result follows whatever the locator resolves at call time, and any lookup
 * failure shows up at get rather than at construction.
 */
package oracle.dbtools.injector.impl;

import javax.inject.Provider;

import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.types.TypeQualifier;

final class DeferredProvider<T> implements Provider<T>
{
  DeferredProvider(InstanceLocator locator, TypeQualifier<T> service)
  {
    this.locator = locator;
    this.service = service;
  }
  
  @Override
  public T get()
  {
    InstanceProvider<T> provider = 
      locator.select(service);
    
    T instance = provider.get();
    
    return instance;
  }
  

  @Override
  public String toString()
  {
    final StringBuilder builder = new StringBuilder();
    builder.append("DeferredProvider [service=");
    builder.append(service);
    return builder.toString();
  }


  private final InstanceLocator locator;
  private final TypeQualifier<T> service;
}
