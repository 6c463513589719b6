/*
 * Creates instances of requested types; the from adapter turns any InstanceLocator into a Factory
 * by selecting on an exact type qualifier.
 */
package oracle.dbtools.injector;

import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Creates instances of requested types.
 */
public interface Factory
{
  <T> T newInstance(Class<T> type);

  static Factory from(InstanceLocator locator)
  {
    return new Factory()
    {
      @Override
      public <T> T newInstance(Class<T> type)
      {
        
        final TypeQualifier<T> qualifier = TypeQualifier.type(type);
        
        // The lookup runs again on every newInstance call, so each call goes back to the locator.
        return locator.select(qualifier).get();
      }
    };
    
  }
}
