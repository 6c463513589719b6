/*
 * Describes a ready-made instance, the types it provides and its qualifier.
 */
package oracle.dbtools.injector;

import oracle.dbtools.plugin.api.types.TypeQualifier;

public interface InstanceDescriptor extends ProviderDescriptor
{
  Object instance();
  
  TypeQualifier<?> constraint();
}
