/*
 * Maps result rows to resource templates; entity() returns null and apply() makes no change to the
 * entity it is given.
 */
package oracle.dbtools.rt.resource.templates.jdbc;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.rt.home.RowToEntity;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplate;

class RowToTemplate
  extends RowToEntity<ResourceTemplate>
{
  protected void apply(ResourceTemplate entity, ResultRow row)
  {
  }

  protected ResourceTemplate entity() {
    return null;
  }
}
