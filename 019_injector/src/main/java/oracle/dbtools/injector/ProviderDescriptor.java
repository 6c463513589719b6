/*
 * Describes which service types a provider class can be injected as.
 */
package oracle.dbtools.injector;

import java.util.Set;

public interface ProviderDescriptor
{
  Set<Class<?>> provides();
}
