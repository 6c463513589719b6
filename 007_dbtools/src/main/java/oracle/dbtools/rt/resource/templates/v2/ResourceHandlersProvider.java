/*
 * Names EntityStorage of ResourceHandler as a type of its own, adding no members.
 */
package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.rt.home.EntityStorage;

public abstract interface ResourceHandlersProvider
  extends EntityStorage<ResourceHandler>
{
}
