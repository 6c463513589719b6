/*
 * Reads and rewrites the parameter rows of one resource handler in wwv_flow_rt$parameters.
 * parameters() queries the rows for the handler's tenant and id. It maps each row's type text back
 * to a Java class and adds each row to a copy of the handler. replaceParameters() deletes every
 * row for the handler, then batch-inserts the handler's current parameters, mapping each class to
 * a type text. paramType and type form a pair, so for example long.class is stored as "LONG" and
 * read back as Long.class. Every statement runs in the caller's Transaction, and no commit is made
 * here.
 */
package oracle.dbtools.rt.resource.templates.jdbc;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCCall;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCQuery;
import oracle.dbtools.common.query.ColumnIterator;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.resource.templates.v2.ResourceHandler;
import oracle.dbtools.rt.resource.templates.v2.ResourceParameter;

class JDBCResourceParameters
{
  /**
   * Source of the call, query and insert objects used by every method; each one is bound to the
   * Transaction passed in.
   */
  private final JDBCCallProvider jdbc;

  /**
   * The updated_by and updated_on columns reuse the :created_by and :created_on binds, so a new
   * row's update audit values equal its creation values.
   */
  private static final String CREATE_PARAMETER =
    "insert into wwv_flow_rt$parameters (handler_id,name,bind_variable_name,source_type,access_method,param_type,security_group_id,created_by,created_on,updated_by,updated_on) "+
    "values(:id,:name,:bind_variable_name,:source_type,:access_method,:param_type,:tenant_id,:created_by,:created_on,:created_by,:created_on)";
  
  JDBCResourceParameters(final JDBCCallProvider jdbc)
  {
    this.jdbc = jdbc;
  }
  
  /**
   * Builds a new handler from existing plus one parameter per row, in name order. Rows stored
   * under the caller's tenant and under security group 10 are both included.
   */
  ResourceHandler parameters(final Transaction txn, final CompoundPrincipal principal, final ResourceHandler existing)
  {
    Iterator<ResultRow> matches = null;
    try
    {
      final ResourceHandler.ResourceHandlerBuilder b = ResourceHandler.builder(existing);
      final Map<String,Object> parameters = new HashMap<String,Object>();
      // Puts the tenant and handler id keys that GET_PARAMETERS_STMT expects into the map.
      JDBCIdentifiers.bind(parameters, principal, existing.id());
      matches = query(txn, GET_PARAMETERS_STMT, parameters);
      while (matches.hasNext())
      {
        final ResultRow row = matches.next();
        // Columns are read strictly in select-list order (name, bind_variable_name, source_type,
        // access_method, param_type), so reordering GET_PARAMETERS means reordering these reads.
        final ColumnIterator columns = new ColumnIterator(row);
        final String originalName = columns.next(String.class);
        final String bindName = columns.next(String.class);
        final ResourceParameter.Kind kind = ResourceParameter.Kind.value(columns.next(String.class));
        final ParameterAccess accessMethod = ParameterAccess.value(columns.next(String.class));
        // A null or unrecognised param_type becomes String.class through type().
        final Class<?> primitiveType = type(columns.next(String.class));
        b.parameter(kind, bindName, originalName, primitiveType, accessMethod);
      }
      return b.build();
    }
    finally
    {
      // Runs on success and on failure, so the result rows are released even if a row fails to
      // map.
      Closeables.close(matches);
    }
  }
  
  /**
   * The delete comes first so that the insert replaces the stored set instead of adding to it. A
   * SQLException from the delete is wrapped as JDBCException; insertParameters wraps its own.
   */
  void replaceParameters(final Transaction txn, final CompoundPrincipal principal, final ResourceHandler handler)
  {
    try
    {
      deleteParameters(txn, principal, handler);
      insertParameters(txn, principal, handler);
    }
    catch(SQLException e)
    {
      throw JDBCException.wrap(e);
    }
  }
  
  /**
   * Puts the principal name in upper case under created_by, for example "scott" becomes "SCOTT".
   * With a null principal or name, no created_by entry is put.
   */
  private void creator(final Map<String,Object> parameters, final CompoundPrincipal principal)
  {
    if(principal != null && principal.getName() != null) 
    {
      final String user = principal.getName().toUpperCase();
      parameters.put("created_by", user);
    }
  }
  
  /**
   * Removes every parameter row whose tenant and handler id match the handler's. The statement is
   * closed in finally even when execute throws.
   */
  private void deleteParameters(final Transaction txn, final CompoundPrincipal principal, final ResourceHandler handler) throws SQLException
  {
    JDBCCall deleteParameters = null;
    try
    {
      deleteParameters = jdbc.call(txn, DELETE_PARAMETERS_STMT);
      final Map<String,Object> parameters = new HashMap<String,Object>();
      JDBCIdentifiers.bind(parameters, principal, handler.id());
      deleteParameters.bind(parameters);
      deleteParameters.execute();
    }
    finally
    {
      Closeables.close(deleteParameters);
    }
  }

  /**
   * Opens one insert statement, adds one batch entry per parameter and executes the batch once. A
   * null or empty parameter array opens no statement. All rows share the handler metadata's
   * created and updated timestamps.
   */
  void insertParameters(final Transaction txn, final CompoundPrincipal principal, final ResourceHandler handler)
  {
    JDBCCall insertParameter = null;
    try
    {
      final Timestamp created = new Timestamp(handler.metadata().created());
      final Timestamp updated = new Timestamp(handler.metadata().updated());
      final ResourceParameter[] parameters = handler.parameters();
      if(!NullOrEmpty.nullOrEmpty(parameters))
      {
        insertParameter = jdbc.insert(txn, CREATE_PARAMETER_STMT);
        for (final ResourceParameter parameter : parameters)
        {
          // A new map per parameter, so no value from the previous row is carried into the next
          // batch entry.
          final Map<String,Object> params = new HashMap<String,Object>();
          creator(params, principal);
          JDBCIdentifiers.bind(params, principal, handler.id());
          params.put("bind_variable_name", parameter.bindName());
          params.put("name", parameter.originalName());
          params.put("access_method", parameter.access().name());
          params.put("source_type", sourceType(parameter.kind()));
          params.put("param_type", paramType(parameter.primitiveType()));
          params.put("created_on", created);
          params.put("updated_on", updated);
          insertParameter.bind(params);
          insertParameter.batch();
        }
        // Sends every batched row in one execution, after the loop.
        insertParameter.execute();
      }
    }
    catch(SQLException e)
    {
      throw JDBCException.wrap(e);
    }
    finally
    {
      Closeables.close(insertParameter);
    }
  }  
  
  
  /**
   * Inverse of type(). A null type is stored as "STRING", so it reads back as String.class. A
   * class outside the listed ones yields null.
   */
  private String paramType(final Class<?> primitiveType)
  {
    if (null == primitiveType || String.class == primitiveType)
      return "STRING";
    else if (Long.class == primitiveType || long.class == primitiveType)
      return "LONG";
    else if (Integer.class == primitiveType || int.class == primitiveType)
      return "INT";
    else if (Double.class == primitiveType || double.class == primitiveType)
      return "DOUBLE";
    else if (Boolean.class == primitiveType || boolean.class == primitiveType)
      return "BOOLEAN";
    else if (Timestamp.class == primitiveType)
      return "TIMESTAMP";
    return null;
  }
  
  /**
   * On success the open result iterator goes back to the caller, who must close it. On
   * SQLException, whatever was opened is closed before wrapping.
   */
  private Iterator<ResultRow> query(final Transaction txn, final Statement stmt, final Map<String,Object> parameters)
  {
    JDBCQuery call = null;
    Iterator<ResultRow> results = null;
    try
    {
      call = jdbc.query(txn, stmt, false);
      call.bind(parameters);
      results = call.execute();
      return results;
    }
    catch(final SQLException e)
    {
      Closeables.close(results, call);
      throw JDBCException.wrap(e);
    }
  }
  
  /**
   * Stored as the Kind's string form; parameters() turns it back with
   * ResourceParameter.Kind.value.
   */
  private String sourceType(final ResourceParameter.Kind kind)
  {
    return kind.toString();
  }
  
  /**
   * Any text not listed, including null, falls back to String.class, so reading never fails on an
   * unknown type name.
   */
  private static Class<?> type(final String paramType)
  {
    if ("STRING".equals(paramType))
      return String.class;
    else if ("INT".equals(paramType))
      return Integer.class;
    else if ("DOUBLE".equals(paramType))
      return Double.class;
    else if ("BOOLEAN".equals(paramType))
      return Boolean.class;
    else if ("LONG".equals(paramType))
      return Long.class;
    else if ("TIMESTAMP".equals(paramType))
      return Timestamp.class;
    return String.class;
  }
  
  /**
   * Declares the named binds of CREATE_PARAMETER on top of the key parameters added by
   * JDBCIdentifiers.keyParameter, with created_on typed as Timestamp.
   */
  private static final Statement CREATE_PARAMETER_STMT =
    JDBCIdentifiers.keyParameter(StatementBuilder.call().append(CREATE_PARAMETER)).parameter("name").
      parameter("bind_variable_name").parameter("source_type").parameter("access_method").parameter("param_type").parameter("created_by").
      parameter("created_on", Timestamp.class).build();

  private static final String DELETE_PARAMETERS = 
    "delete from wwv_flow_rt$parameters where security_group_id = :tenant_id and handler_id = :id";

  private static final Statement DELETE_PARAMETERS_STMT = JDBCIdentifiers.keyParameter(StatementBuilder.call().append(DELETE_PARAMETERS)).build();
  
  /**
   * Matches rows of the caller's tenant or of security group 10. Ordering by name fixes the order
   * in which parameters are added to the handler.
   */
  private static final String GET_PARAMETERS = 
    "select p.name, p.bind_variable_name, p.source_type, p.access_method, p.param_type "+
    "from wwv_flow_rt$parameters p where p.security_group_id in (:tenant_id,10) and p.handler_id = :id order by p.name";

  private static final Statement GET_PARAMETERS_STMT = JDBCIdentifiers.keyParameter(StatementBuilder.query().append(GET_PARAMETERS)).build();  
}
