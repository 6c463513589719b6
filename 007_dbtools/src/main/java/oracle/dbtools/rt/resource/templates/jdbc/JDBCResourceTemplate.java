/*
 * A resource template that also holds its ResourceModule in a package-visible field.
 */
package oracle.dbtools.rt.resource.templates.jdbc;

import oracle.dbtools.rt.resource.templates.v2.ResourceModule;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplate;

public class JDBCResourceTemplate extends ResourceTemplate
{
  ResourceModule module;
}
