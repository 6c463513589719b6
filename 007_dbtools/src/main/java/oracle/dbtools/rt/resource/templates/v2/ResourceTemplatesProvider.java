/*
 * Storage for resource templates nested with their handlers.
 */
package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.rt.home.NestedEntityStorage;

public interface ResourceTemplatesProvider
    extends NestedEntityStorage<ResourceTemplate,ResourceHandler>
{

}
