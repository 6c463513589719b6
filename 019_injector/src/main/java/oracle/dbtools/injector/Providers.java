/*
 * Non-instantiable helper that returns the first ServiceLoader implementation of a type.
 */
package oracle.dbtools.injector;

import java.util.ServiceLoader;

abstract class Providers
{

  private Providers()
  {
  }
  
  static <T> T provider(ClassLoader loader, Class<T> type)
    throws IllegalStateException
  {
    final Iterable<T> providers = 
      ServiceLoader.load(type, loader);
    
    T provider = null;
    
    for (T impl : providers)
    {
      provider = impl;
      // Only the first implementation matters, so iteration stops after one and ServiceLoader does
      // not instantiate the rest.
      break;
    }
    
    if (provider == null)
    {
      throw new IllegalStateException(
        "Could not find provider for: " + type.getName()
      );
    }
    
    return provider;
  }
}
