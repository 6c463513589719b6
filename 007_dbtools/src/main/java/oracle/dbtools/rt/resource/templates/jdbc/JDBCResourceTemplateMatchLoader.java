/*
 * Finds the candidate resource templates for a request path. matchingUriPrefix runs one query, in
 * a transaction opened as the listener principal. It selects templates of the caller's tenant or
 * of group 10 whose module uri_prefix is null or begins the path. EnabledResourceModule drops rows
 * of modules that are not visible, and AsResourceTemplateMatch turns each remaining row into a
 * JDBCResourceTemplateMatch. The rows, query and transaction stay open until the returned iterator
 * is closed.
 */
package oracle.dbtools.rt.resource.templates.jdbc;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCQuery;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRowIterator;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.resource.templates.v2.ProtectedResourceTemplateMatch;
import oracle.dbtools.rt.resource.templates.v2.ResourceModule;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplate;
import oracle.dbtools.rt.tenants.TenantPrincipal;

public class JDBCResourceTemplateMatchLoader
{
  private final JDBCCallProvider jdbc;
  
  public JDBCResourceTemplateMatchLoader(final JDBCCallProvider jdbc)
  {
    this.jdbc = jdbc;
  }
  
  /**
   * Rows are transformed lazily as the iterator is read. A ConnectionPoolException yields an empty
   * iterator, not an error.
   */
  public Iterator<ProtectedResourceTemplateMatch> candidates(final CompoundPrincipal principal, final String path)
  {
    Iterator<ResultRow> candidates = null;
    try
    {
      candidates = matchingUriPrefix(principal, path);
      final Iterator<ProtectedResourceTemplateMatch> candidateTemplates = Iterators.transform(candidates, new AsResourceTemplateMatch(principal));
      return candidateTemplates;
    }
    catch(ConnectionPoolException eaten) {}
    return Iterators.empty();
  }
  
  /**
   * Returns the rows of templates in enabled modules that match the given request path. 
   */
  private Iterator<ResultRow> matchingUriPrefix(final CompoundPrincipal principal, final String path)
  {
    final TenantPrincipal tenant = TenantPrincipal.tenant(principal);
    final CompoundPrincipal apexListener = ApexListenerJDBCPrincipal.apexListener(principal);
    Transaction txn = null;
    JDBCQuery call = null;
    Iterator<ResultRow> rows = null;
    try
    {
      // With no tenant, no transaction is opened and no rows are returned.
      if(TenantPrincipal.hasTenant(tenant))
      {
        // The transaction runs as the listener principal, while the binds still come from the
        // caller's principal.
        txn = jdbc.transaction(apexListener);
        final Map<String,Object> parameters = new HashMap<String,Object>();
        JDBCIdentifiers.bind(parameters, principal);
        parameters.put("path", path);
        call = jdbc.query(txn, CAN_DISPATCH_STMT, false);
        call.bind(parameters);
        rows = call.execute();
        // alsoClose ties the rows, query and transaction to the returned iterator, so closing it
        // releases all three. The enabled-module filter is applied while iterating.
        return Iterators.select(Iterators.alsoClose(rows, call, txn), ENABLED_MODULES);
      }
      else
      {
        return Iterators.empty();
      }
    }
    catch(final SQLException e)
    {
      // On failure, nothing is handed to the caller, so every resource opened so far is closed
      // here.
      Closeables.close(rows, call, txn);
      throw JDBCException.wrap(e);
    }    
  }  
  
  /**
   * instr(:path, prefix, 1) = 1 holds only when the path starts with the prefix. For example,
   * prefix "/hr/" and path "/hr/emp/7" give 1. The methods cursor returns each handler method of
   * the template as a nested row set.
   */
  private final static String CAN_DISPATCH = 
    "select m.id module_id, m.name module_name, m.parsing_schema module_parsing_schema, m.uri_prefix module_uri_prefix, "+
    "m.privilege_id, m.items_per_page, m.origins_allowed module_origins_allowed, m.status module_status, t.id template_id, "+
    "t.uri_template template_uri_template, t.priority template_priority, t.etag_type template_etag_type, t.etag_query template_etag_query, "+
    "t.security_group_id, cursor(select h.method from wwv_flow_rt$handlers h where h.template_id = t.id) methods "+
    "from wwv_flow_rt$modules m, wwv_flow_rt$templates t where m.id = t.module_id "+
    "and t.security_group_id in (10, :tenant_id) and (m.uri_prefix is null or instr(:path,nvl(m.uri_prefix,''),1) = 1)";  
  
  private static final Statement CAN_DISPATCH_STMT = 
      JDBCIdentifiers.tenantKeyParameter(StatementBuilder.query().append(CAN_DISPATCH)).parameter("path").build();  

  private static final Selector<ResultRow> ENABLED_MODULES = new EnabledResourceModule();
  
  private final class AsResourceTemplateMatch implements Transform<ResultRow, ProtectedResourceTemplateMatch>
  {
    private final CompoundPrincipal principal;
    AsResourceTemplateMatch(final CompoundPrincipal principal)
    {
      this.principal = principal;
    }
    
    /**
     * Builds the module and template from one row. All three ids are paired with the row's
     * security_group_id. The module is marked published, because only rows that pass
     * ENABLED_MODULES reach here.
     */
    @Override public JDBCResourceTemplateMatch apply(final ResultRow row)
    {
      final String name = row.get("module_name", String.class);
      final String prefix = row.get("module_uri_prefix", String.class);
      final String parsingSchema = row.get("module_parsing_schema", String.class);
      final String[] originsAllowed = Text.commaDelimited(row.get("module_origins_allowed", String.class));
      final Integer itemsPerPage = row.get("items_per_page", Integer.class);
      String pattern = row.get("template_uri_template", String.class);
      final Integer priority = row.get("template_priority", Integer.class);
      final String etagType = row.get("template_etag_type", String.class);
      String etagQuery = row.get("template_etag_query", String.class);
      // For "HASH" etags the stored query is replaced with an empty string.
      if("HASH".equals(etagType))etagQuery = "";
      // A non-blank prefix is prepended to the template pattern, for example "/hr/" + "emp/:id"
      // gives "/hr/emp/:id".
      if (prefix != null && prefix.trim().length() > 0)
      {
        pattern = prefix + pattern;
      }
      int p = 0;
      // A null priority is treated as 0.
      if (priority != null)
      {
        p = priority;
      }
      final TenantIdentifier moduleId = JDBCIdentifiers.valueOf(row, "security_group_id", "module_id");
      final TenantIdentifier privilegeId = JDBCIdentifiers.valueOf(row, "security_group_id", "privilege_id");
      final TenantIdentifier templateId = JDBCIdentifiers.valueOf(row, "security_group_id", "template_id");
      final ResourceModule module = new ResourceModule();
      module.id(moduleId);
      module.itemsPerPage(itemsPerPage);
      module.name(name);
      module.uriPrefix(prefix);
      module.orignsAllowed(originsAllowed);
      module.parsingSchema(parsingSchema);
      module.published(true);
      final ResourceTemplate template = new ResourceTemplate();
      template.etagQuery(etagQuery);
      template.id(templateId);
      template.parentId(moduleId);
      template.pattern(pattern);
      template.priority(p);
      // try-with-resources closes the nested cursor. An IOException from closing it becomes an
      // unrecoverable exception.
      try(final ResultRowIterator methods = row.get("methods", ResultRowIterator.class))
      {
        while(methods.hasNext())
        {
          final ResultRow nestedRow = methods.next();
          // Column 1 is h.method, the only column of the nested cursor. It is upper-cased before
          // being stored, for example "get" becomes "GET".
          final String method = nestedRow.get(1, String.class);
          template.allowedMethods().add(method.toUpperCase());
        }
      }
      catch(IOException e)
      {
        throw UnrecoverableException.unrecoverable(e);
      }
      return new JDBCResourceTemplateMatch(jdbc, principal, module, privilegeId, template);
    }
  }
  
  private static final class EnabledResourceModule implements Selector<ResultRow>
  {
    @Override public Boolean apply(final ResultRow row)
    {
      final String parsingSchema = row.get("module_parsing_schema", String.class);
      final TenantIdentifier moduleId = JDBCIdentifiers.valueOf(row, "security_group_id", "module_id");
      final String status = row.get("module_status", String.class);
      return isVisible(moduleId, status, parsingSchema);
    }
    
    /**
     * Only PUBLISHED modules are visible. A module whose id is internal must also have the parsing
     * schema "!USER_SCHEMA" or "APEX_PUBLIC_USER"; any other published module is visible.
     */
    private boolean isVisible(final TenantIdentifier moduleId, final String status, final String parsingSchema)
    {
      final boolean published = "PUBLISHED".equals(status);
      final boolean internal = TenantIdentifiers.isInternal(moduleId);
      if(published)
      {
        if(internal)return "!USER_SCHEMA".equals(parsingSchema) || "APEX_PUBLIC_USER".equals(parsingSchema);
        else return true;
      }
      else
      {
        return false;
      }
    }    
  }  
}
