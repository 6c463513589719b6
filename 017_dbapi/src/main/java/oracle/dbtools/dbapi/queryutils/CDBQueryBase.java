/*
 * Abstract servlet base that captures, at construction, the JDBC connection held by the given SQL
 * dependencies and the path templates used to route requests. Subclasses use getBinds to turn the
 * path parameters of the template a request matched into a fresh map of bind values.
 */
package oracle.dbtools.dbapi.queryutils;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dbapi.connections.CDBSQLDependencies;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

public abstract class CDBQueryBase extends HttpServlet
{
  protected final Connection conn;
  protected final CDBSQLDependencies sqlDeps;
  protected final PathTemplates pathTemplates;

  protected static final String PDB_XML = "META-INF/modules/dbapi/sections/pluggable_database/database.pdbs.xml";

  private static final long serialVersionUID = -7818632535752469570L;


  /**
   * The connection is read once from sqlDeps here, so reassigning sqlDeps.conn afterwards does not
   * change conn.
   */
  protected CDBQueryBase(CDBSQLDependencies sqlDeps, HttpRequests requests, PathTemplates pathTemplates) {
    this.sqlDeps = sqlDeps;
    this.pathTemplates = pathTemplates;
    this.conn = sqlDeps.conn;
  }

  /**
   * Returns a new HashMap on each call, so callers may add their own entries without touching
   * shared state. Keys come from the key set of the match's parameters, so none repeat.
   */
  protected Map<String, Object> getBinds(HttpServletRequest request) {
    Map<String, Object> map = new HashMap<String, Object>();
    PathTemplateMatch match = pathTemplates.matchedTemplate(request);
    
    // only the path parameters of the matched template
    MultiMap<String, String> params = match.parameters();
    
    for (String key : params.keySet()) {
      map.put(key, params.get(key));
    }
    
    return map;
  }

}
