/*
 * Stores and loads tenant entities through JDBC. Each write checks tenant access, builds a map of
 * named parameters, binds it to a statement from the statement set and runs it on the caller's
 * transaction. The writer turns an entity into column parameters and the reader turns result rows
 * back into entities. The deleted, inserted, updated and retrieved hooks let subclasses act around
 * each operation. The jdbc and queryProvider fields carry @Reference and are never assigned here,
 * so they must be supplied before any operation runs.
 */
package oracle.dbtools.rt.jdbc.entity;

import static oracle.dbtools.common.util.Closeables.close;
import static oracle.dbtools.common.util.Text.upper;
import static oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers.bind;
import static oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers.entityId;
import static oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers.generatedId;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCCall;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCQuery;
import oracle.dbtools.common.query.QueryProvider;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.rt.home.EntityStorage;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData.JDBCEntityReader;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData.JDBCEntityWriter;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;
import oracle.dbtools.rt.web.WebException;

public class JDBCEntityProviderBase<T extends TenantEntity> implements EntityStorage<T> {
  /**
   * Derives the statement set, reader and writer from one metadata object, so all three describe
   * the same table.
   */
  protected JDBCEntityProviderBase(JDBCEntityMetaData<T> metadata) {
    this(new JDBCEntityStatementsImpl(metadata), metadata.reader(), metadata.writer());
  }

  protected JDBCEntityProviderBase(JDBCEntityStatements stmts,
                                   JDBCEntityReader<T> reader,
                                   JDBCEntityWriter<T> writer) {
    this.stmts = stmts;
    this.reader = reader;
    this.writer = writer;
  }

  
  
  @Override
  public void delete(Transaction txn, CompoundPrincipal principal, TenantIdentifier id) {
    JDBCCall delete = null;
    try {
      // The write check runs first, so a principal without write access fails before the hook or
      // any SQL runs.
      verifyTenant(principal, id, true);
      // The deleted hook runs before the row's own delete statement executes, so a subclass can
      // remove dependent rows while the parent still exists.
      deleted(txn, principal, id);
      delete = jdbc().call(txn, stmts.delete());
      Map<String,Object> params = new HashMap<String,Object>();
      bind(params, principal, id);
      // Adds created_by, so statements for creator-scoped tables match only rows the caller
      // created.
      creator(params, principal);
      delete.bind(params);
      delete.execute();
    } catch (SQLException e) {
      throw WebException.internalError(e);
    } finally {
      close(delete);
    }
  }
  
  @Override
  public Iterable<T> entities(Transaction txn, CompoundPrincipal principal) {
    Map<String,Object> parameters = new HashMap<String,Object>();
    creator(parameters, principal);
    return entities(txn, principal, stmts.entities(), parameters);
  }
  
  @Override
  public T entity(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId) {
	 try {
      verifyTenant(principal, entityId, false);
      // Looks the row up by its id column in a transaction that entity opens itself, not in txn; a
      // ConnectionPoolException gives null, the same as no match.
      return entity(principal, stmts.entityById(), entityId(entityId), "id");
    } catch (ConnectionPoolException e) {
       return null;
    }
  }
  
  @Override
  public T insert(Transaction txn, CompoundPrincipal principal, T instance) {
    JDBCCall insert = null;
    try {
      // The creator name is stored upper-cased; when the principal has no name, the audit user
      // columns are left unbound.
      String   creator    = upper(principal.getName());
      Timestamp now        = new Timestamp(System.currentTimeMillis());
      // Asks the driver to return the generated ID column; execute hands those keys back, and
      // generatedId turns them into the new identifier.
      insert = jdbc().insert(txn, stmts.insert(), new String[] { "ID" });
      Map<String,Object> params = writer.apply(instance);
      bind(params, principal);
      if (creator != null) {
        params.put("created_by", creator);
        params.put("updated_by", creator);
      }
      // Both timestamps share one value, so a freshly inserted row has equal created_on and
      // updated_on.
      params.put("created_on", now);
      params.put("updated_on", now);
      insert.bind(params);
      Map<String,Object> keys = insert.execute();
      instance.id(generatedId(principal, keys));
      // The id is set on the instance before the inserted hook runs, so the hook sees the stored
      // identity.
      return inserted(txn, principal, instance);
    } catch (SQLException e) {
      throw WebException.internalError(e);
    } finally {
      close(insert);
    }
  }

  
  @Override
  public Transaction newTransaction(CompoundPrincipal principal) {
    // Transactions always run under the listener principal derived from the caller, not under the
    // caller directly.
    CompoundPrincipal apexListener = ApexListenerJDBCPrincipal.apexListener(principal);
    return _newTransaction(apexListener);
  }
  
  @Override
  public T update(Transaction txn, CompoundPrincipal principal, T instance) {
    JDBCCall update = null;
    try {
      verifyTenant(principal, instance.id(), true);
      String   updator     = upper(principal.getName());
      Timestamp now        = new Timestamp(System.currentTimeMillis());
      update = jdbc().call(txn, stmts.update());
      Map<String,Object> params = writer.apply(instance);
      bind(params, principal, instance.id());
      if (updator != null) {
        // created_by is bound too, because the where clause built for creator-scoped tables
        // compares created_by against this parameter.
        params.put("created_by", updator);
        params.put("updated_by", updator);
      }
      // Only updated_on is refreshed; created_on is not put into the map on update.
      params.put("updated_on", now);
      update.bind(params);
      update.execute();
      // Child rows are deleted after the parent row is updated, so the updated hook runs with the
      // children already gone.
      deleteChildren(txn, principal, instance);
      return updated(txn, principal, instance);
    } catch (SQLException e) {
      throw WebException.internalError(e);
    } finally {
      close(update);
    }
  }

  /**
   * Changes the map only when both the principal and its name are non-null; the name is
   * upper-cased to match the form written at insert.
   */
  protected void creator(Map<String,Object> parameters, CompoundPrincipal principal) {
    if (principal != null && principal.getName() != null) {
      String user = principal.getName().toUpperCase();
      parameters.put("created_by", user);
    }
  }
  
  /**
   * Does nothing unless the statement set is nested and offers a non-null child delete statement.
   */
  protected void deleteChildren(Transaction txn, CompoundPrincipal principal, T instance) {
    if (stmts instanceof JDBCNestedEntityStatements) {
      Statement stmt = ((JDBCNestedEntityStatements)stmts).deleteChildren();
      if (stmt != null) {
        TenantIdentifier id = instance.id();
        JDBCCall delete = null;
        try {
          verifyTenant(principal, id, true);
          delete = jdbc().call(txn, stmt);
          Map<String,Object> params = new HashMap<String,Object>();
          // The parent's identifier is bound under parent_id, so the statement removes the rows
          // that point at this instance.
          bind(params, principal, id, "parent_id");
          creator(params, principal);
          delete.bind(params);
          delete.execute();
        } catch (SQLException e) {
          throw WebException.internalError(e);
        } finally {
          close(delete);
        }
      }
    }
  }
  
  protected void deleted(Transaction txn, CompoundPrincipal principal, TenantIdentifier id) { }
  
  /**
   * The caller's map is changed in place by bind. All rows are copied into a list before the
   * iterator is closed, so the result outlives the cursor. A ConnectionPoolException returns null,
   * not an empty list.
   */
  protected Iterable<T> entities(Transaction txn, CompoundPrincipal principal, Statement stmt, Map<String,Object> parameters) {
    ArrayList<T> results = new ArrayList<T>();
    try {
      bind(parameters, principal);
      Iterator<ResultRow> matches = null;
      try {
        matches = query(txn, stmt, parameters);
        Iterators.add(results, Iterators.transform(matches, reader));
      } finally {
        Closeables.close(matches);
      }
      return results;
   } catch (ConnectionPoolException e) {
      return null;
   }
  }
  
  /**
   * Copies expected into a fresh map, so the caller's map is not changed. Opens and always closes
   * its own transaction and reads at most the first row. The retrieved hook runs only when a row
   * matched.
   */
  @SuppressWarnings("unchecked")
  protected T entity(CompoundPrincipal principal, Statement stmt, Map<String,Object> expected) {
    CompoundPrincipal apexListener = ApexListenerJDBCPrincipal.apexListener(principal);
    T existing = null;
    Transaction txn = null;
    Map<String,Object> parameters = new HashMap<String,Object>();
    parameters.putAll(expected);
    bind(parameters, principal);
    creator(parameters, principal);
    
    Iterator<ResultRow> matches = null;
    try {
      txn = newTransaction(apexListener);
      matches = queryOneRow(txn, stmt, parameters);
      existing = Iterators.nextOrNull(Iterators.transform(matches, reader));
      if (existing != null) {
        existing = retrieved(txn, principal, existing);
      }
    } finally {
      Closeables.close(matches, txn);
    }
    return existing;
  }

  /**
   * Wraps one column and value, for example column "id" with an entity id, into the map form
   * above.
   */
  protected T entity(CompoundPrincipal principal, Statement stmt, Object expected, String column) {
    Map<String,Object> parameters = new HashMap<String,Object>();
    parameters.put(column, expected);
    return entity(principal, stmt, parameters);
  }
  
  protected T inserted(Transaction txn, CompoundPrincipal principal, T instance) {
    return instance;
  }
  
  protected JDBCCallProvider jdbc() { return jdbc; }
  
  protected JDBCEntityStatements stmts() { return stmts; }
  
  protected Iterator<ResultRow> query(Transaction txn, Statement stmt, Map<String,Object> parameters) {
    return queryProvider.query(txn, stmt, parameters, false);
  }
  
  /**
   * A fetch size of 1 suits single-row lookups. On success the open iterator is returned for the
   * caller to close. On SQLException any partly opened results and the call are closed before the
   * wrapped exception is thrown.
   */
  protected Iterator<ResultRow> queryOneRow(Transaction txn, Statement stmt, Map<String,Object> parameters) {
    JDBCQuery call = null;
    Iterator<ResultRow> results = null;
    try {
      call = jdbc.query(txn, stmt, false);
      call.setFetchSize(1);
      call.bind(parameters);
      results = call.execute();
      return results;
    } catch (SQLException e) {
      Closeables.close(results, call);
      throw JDBCException.wrap(e);
    }
  }
  
  protected QueryProvider queryProvider() { return queryProvider; }
  
  protected T retrieved(Transaction txn, CompoundPrincipal principal, T existing) {
    return existing;
  }
  
  protected T updated(Transaction txn, CompoundPrincipal principal, T instance) {
    return instance;
  }
  
  /**
   * Converts the checked SQLException into a JDBCException, so newTransaction declares no checked
   * exception.
   */
  private Transaction _newTransaction(CompoundPrincipal apexListener) {
    try {
      return jdbc().transaction(apexListener);
    } catch (SQLException e) {
      throw JDBCException.wrap(e);
    }
  }
  
  /**
   * The write flag tells JDBCIdentifiers.verify whether the check is for a change (true) or a read
   * (false).
   */
  protected static void verifyTenant(CompoundPrincipal principal, TenantIdentifier id, boolean write) {
    JDBCIdentifiers.verify(principal, id, write);
  }
  
  @Reference
  private JDBCCallProvider        jdbc;
  @Reference
  private QueryProvider           queryProvider;
  private final JDBCEntityReader<T> reader;
  private final JDBCEntityStatements stmts;
  private final JDBCEntityWriter<T> writer;
}
