/*
 * Supplies resource templates from the database through the JDBC nested-entity base, with resource
 * handlers as the nested children. Activation builds a JDBCResourceParameters helper from the
 * base's JDBC access. Each handler retrieved under a template is then passed through that helper
 * before it is returned, so activate must run before any retrieval.
 */
package oracle.dbtools.rt.resource.templates.jdbc;

import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.jdbc.entity.JDBCNestedEntityProviderBase;
import oracle.dbtools.rt.resource.templates.v2.ResourceHandler;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplate;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplatesProvider;

@Service(priority = 1)
public class JDBCResourceTemplatesProvider
  extends JDBCNestedEntityProviderBase<ResourceTemplate, ResourceHandler>
  implements ResourceTemplatesProvider
{
   public static final String IGNORE_PARSING_SCHEMA = "!USER_SCHEMA";

  private JDBCResourceParameters parameters;

  public JDBCResourceTemplatesProvider()
  {
    super(JDBCResourceMetaData.instance().template(), false);
  }

  protected void activate(ServiceProperties props) {
    // The helper is built only here, so retrievedChild dereferences a null field if it is called
    // before activation.
    this.parameters = new JDBCResourceParameters(jdbc());
  }

  protected ResourceHandler retrievedChild(Transaction txn, CompoundPrincipal principal, ResourceHandler handler)
  {
    // The handler returned to the caller is whatever the parameters helper yields for this
    // transaction, principal and retrieved handler, not the raw retrieved one.
    return this.parameters.parameters(txn, principal, handler);
  }
}
