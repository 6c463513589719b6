package oracle.dbtools.apex;

import com.google.common.cache.LoadingCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Pair;
import oracle.jdbc.OracleCallableStatement;

/**
 * Argument metadata for one PL/SQL procedure, resolved by name and loaded from ALL_ARGUMENTS.
 * Instances are cached per JDBC URL. isValid() is false when the name did not resolve or the
 * arguments failed to load.
 */
public class Procedure {

	/**
	 * 
	 * @param conn
	 *            connection used to resolve the name and load the arguments
	 * @param jdbcUserName
	 *            database user name
	 * @param name
	 *            SQL object name from HTTP request
	 */
	public Procedure(final Connection conn, final String jdbcUserName, final String name) {
		_rawName = name;
		// Arguments are loaded only after resolution, because the query needs the resolved owner
		// and procedure name.
		if(resolveNameNew(conn,jdbcUserName)) {
			_valid = load(conn);
		}else {
			_valid = false;
		}

	}

	public Argument getArgument(final String name) {
		// The name is upper-cased before lookup, so "p_id" and "P_ID" find the same entry. A null
		// name throws NullPointerException.
		return params.get(name.toUpperCase());
	}

	public boolean isValid() {
		return _valid;
	}
	
	public String name() {
		return _rawName;
	}
	
	public Set<String> parameterNames()
	{
		// Keys are lower-cased for callers, in HashMap order rather than declaration order.
		final Set<String> parameterNames = new LinkedHashSet<>(params.keySet().size());

		for (final String key : params.keySet()) {
			parameterNames.add(key.toLowerCase());
		}
		return parameterNames;
	}
	
	public String resolvedName() {
		// Only the parts that are present are joined with dots. Owner HR, package PKG and
		// procedure P give "HR.PKG.P"; without a package the result is "HR.P".
		final StringBuilder b = new StringBuilder();
		if(_owner != null) {
			b.append(_owner);
			b.append('.');
		}
		if(_pkgName != null) {
			b.append(_pkgName);
			b.append('.');
		}
		if(_proc != null) {
			b.append(_proc);
		}
		return b.toString();
	}

	private boolean load(Connection conn) {
		boolean valid = false;
		LOG.fine("Procedure.load(), _pkgName=" + _pkgName + " _owner=" + _owner + " _proc=" + _proc);
		try { 
			Pair<PreparedStatement, ResultSet> result = getProcedureColumns(conn, _pkgName, _owner, _proc);
			// Statement and result set are closed even if a row fails. A SQLException leaves valid
			// false, but any arguments already read stay in params.
			try (Statement stmt = result.first(); ResultSet rs = result.second()) {
				while (rs.next()) {
					Argument a = new Argument(rs);
					params.put(a.getCol(), a);
				}
				// A procedure with no named arguments still counts as valid, with an empty map.
				valid = true;
			}
		} catch (SQLException e) {
			LOG.severe(e);
		}
		return valid;
	}

	private boolean resolveNameNew(Connection conn, String jdbcUserName) {
		// The out-parameter indexes follow the bind order in PLSQL_DBMS_UTILITY_RESOLVE, with
		// :NAME at 1. Reordering the binds there shifts every index here.
		try (OracleCallableStatement call = (OracleCallableStatement) conn
				.prepareCall(PLSQL_DBMS_UTILITY_RESOLVE)) {
			// This is highly dependent on DBMS_UTILITY return values!
			call.registerOutParameter(2, java.sql.Types.VARCHAR); // schema
			call.registerOutParameter(3, java.sql.Types.VARCHAR); // part1
			call.registerOutParameter(4, java.sql.Types.VARCHAR); // part2
			call.registerOutParameter(5, java.sql.Types.VARCHAR); // dblink
			call.registerOutParameter(6, java.sql.Types.NUMERIC); // part1_type
			call.registerOutParameter(7, java.sql.Types.NUMERIC); // obj_number
			call.setString(1, _rawName);
			call.execute();

			final String schema = call.getString(2);
			final String part1 = call.getString(3);
			final String part2 = call.getString(4);

			// package is "part1" thus have to use other resolution then
			_pkgName = part1;
			_proc = part2;
			_owner = schema;

			LOG.fine("==== Procedure.resolveName() FOUND procedure: _pkgName=" + _pkgName + " _owner=" + _owner
					+ " _proc=" + _proc);
			return true;
		} catch (SQLException e) {
			// note that we still store an entry into the cache, even if it is
			// not found
			int errorCode = SQLExceptions.getErrorCode(e);

			// These codes mean the object is absent or not visible to the user, so they return
			// false without logging. Any other failure is logged as severe and also returns false.
			if ((OBJECT_DOES_NOT_EXIST == errorCode)
					|| (INSUFFICIENT_PRIVILEGES == errorCode)
					|| (MISSING_IDENTIFIER == errorCode)
					|| (OBJECT_INCOMPATIBLE == errorCode)
			) {
				return false;
			} else {
				LOG.severe(e);
				return false;
				
			}
		}
	}

	/**
	 * @param name
	 *            As invoked by user. Include package.procedure_utils[@scope].
	 *            Case sensitive names only if they present with " in the
	 *            request. Both context and name have to be in ATOM syntax (&,
	 *            $, #)
	 * @param ctx
	 *            Provides connection to use if name is not in the cache
	 * @return Meta data about procedure, or null if there is no procedure
	 *         cache for the connection. _pkgName can be null.
	 * @throws SQLException
	 *             failure while reading the connection meta data
	 */
	public static Procedure getProcedure(final ModApexContext ctx, final String name) throws SQLException
	{
		return getProcedure(ctx,name,false);
	}
	public static Procedure getProcedure(final ModApexContext ctx, final String name,boolean isLogging) throws SQLException
	{
		Procedure proc = null;
		final Connection conn = ctx.getConnection();
		// The cache is chosen by the connection's JDBC URL, so procedures resolved on one database
		// are not reused for another.
		final String URL = conn.getMetaData().getURL();

		if(ctx.isMonitorInfo() && isLogging)
			ctx.getRequest().setMonitorInfo("Procedure");

		LoadingCache<GetProcedureRequest, Procedure> procedureCache = ctx.getOWAProcedures().getJDBCURLToProceduresCache().getUnchecked(URL);

		GetProcedureRequest procedureRequest;
		if (procedureCache != null) {
			procedureRequest = new GetProcedureRequest(conn, ctx.getDatabaseUser(),name);
			proc = procedureCache.getUnchecked(procedureRequest);
			// An invalid entry is evicted right after it is returned, so the next request retries
			// resolution. This caller still receives the invalid Procedure.
			if (!proc.isValid()) {
				procedureCache.invalidate(procedureRequest);
			}
		}
		
		
		// proc stays null only when no cache exists for the URL.
		if ((ctx.isDebug() || ctx.isMonitorInfo()) && proc != null && proc.params != null) {
			if(ctx.isDebug())
				ctx.debug("*** Total number of arguments: " + proc.params.size() + " ");
			if(ctx.isMonitorInfo() && isLogging )
				ctx.getRequest().setMonitorInfo("Args: " + proc.params.size() + " ");
		}

		return proc;
	}
	
	/**
	 * Clears the procedure cache of the context's connection.
	 * 
	 * @param ctx
	 * @throws SQLException
	 */
	public static void invalidateCache(final ModApexContext ctx) throws SQLException
	{ 
		final Connection conn = ctx.getConnection();
		final String URL = conn.getMetaData().getURL();
		
		LoadingCache<GetProcedureRequest, Procedure> procedureCache = ctx.getOWAProcedures().getJDBCURLToProceduresCache().getUnchecked(URL);
		if (procedureCache != null) {
			procedureCache.invalidateAll();
		}
	}

	/**
	 * Reloads a procedure.
	 * 
	 * @param name procedure name
	 * @param ctx
	 * @throws SQLException 
	 * @return whether the procedure was reloaded.
	 */
	public static boolean reloadProcedure(final ModApexContext ctx, final String name) throws SQLException
	{
		final Connection conn = ctx.getConnection();
		final String URL = conn.getMetaData().getURL();
		
		LoadingCache<GetProcedureRequest, Procedure> procedureCache = ctx.getOWAProcedures().getJDBCURLToProceduresCache().getUnchecked(URL);
		if (procedureCache != null) {
			GetProcedureRequest req = new GetProcedureRequest(conn, ctx.getDatabaseUser(), name);
			// Evicting first makes getUnchecked run the loader again instead of returning the
			// cached entry.
			procedureCache.invalidate(req);
			final Procedure newProc = procedureCache.getUnchecked(req);
			return newProc != null;  
		}
		return false;
	}

	/**
	 * 
	 * @param pkgName
	 *            can be null
	 * @param owner
	 * @param proc
	 * @return owning statement to close and resultset from execution of the
	 *         statement
	 * @throws SQLException
	 *             execution insuccess
	 */
	private static Pair<PreparedStatement,ResultSet> getProcedureColumns(Connection conn, String pkgName, String owner, String proc)
			throws SQLException {

		final String sqlProc = "SELECT \n" +
				              " DECODE(data_type, 'CHAR', 1, 'VARCHAR2', 12, 'NUMBER', 3, 'LONG', -1, 'DATE', 93, " +
				              " 'RAW', -3, 'LONG RAW', -4, 'TIMESTAMP', 93, 'TIMESTAMP WITH TIME ZONE', -101, " +
				              " 'TIMESTAMP WITH LOCAL TIME ZONE', -102, 'INTERVAL YEAR TO MONTH', -103, " +
				              " 'INTERVAL DAY TO SECOND', -104, 'BINARY_FLOAT', 100, 'BINAvRY_DOUBLE', 101, " +
				              " 1111) AS data_type,\n" +
				              " DECODE(data_type, 'OBJECT', type_owner || '.' || " +
				              " type_name, data_type) AS type_name,\n" +
				              " DECODE (data_precision, NULL, " +
		                      " data_length, data_precision) AS precision,\n" +
		                      " data_length AS length,  data_scale  AS scale,\n" +
		                      " 'YES' AS nullable, argument_name AS column_name\n" +
		                      " FROM all_arguments WHERE argument_name is not null and owner = ? /*OWNER*/\n" +
		                      " AND object_name =? /*PROC*/";

		final String sqlPackage = "SELECT \n" +
	                              " DECODE(data_type, 'CHAR', 1, 'VARCHAR2', 12, 'NUMBER', 3, 'LONG', -1, 'DATE', 93, " +
				                  " 'RAW', -3, 'LONG RAW', -4, 'TIMESTAMP', 93, 'TIMESTAMP WITH TIME ZONE', -101, " +
				                  " 'TIMESTAMP WITH LOCAL TIME ZONE', -102, 'INTERVAL YEAR TO MONTH', -103, " +
				                  " 'INTERVAL DAY TO SECOND', -104, 'BINARY_FLOAT', 100, 'BINAvRY_DOUBLE', 101, " +
				                  " 1111) AS data_type,\n" +
				                  " DECODE(data_type, 'OBJECT', type_owner || '.' || " +
				                  " type_name, data_type) AS type_name,\n" +
				                  " DECODE (data_precision, NULL, " +
				                  " data_length, data_precision) AS precision,\n" +
				                  " data_length AS length,  data_scale  AS scale,\n" +
				                  " 'YES' AS nullable, argument_name AS column_name\n" +
				                  " FROM all_arguments WHERE argument_name is not null and owner = ? /*OWNER*/\n" +
                                  " AND object_name =? /*PROC*/ AND package_name =? /*PKG_NAME*/";

		ResultSet rs = null;
		PreparedStatement stmt = null;
		// Only the package query filters on package_name and takes a third bind. A blank or
		// whitespace-only package name counts as no package.
		if (hasPackage(pkgName)) {
			stmt = conn.prepareStatement(sqlPackage);
		} else {
			stmt = conn.prepareStatement(sqlProc);
		}
		stmt.setString(1, owner);
		stmt.setString(2, proc);
		if (hasPackage(pkgName)) {
			stmt.setString(3, pkgName);
		}
		rs = stmt.executeQuery();
		// The caller owns both objects and must close them. The statement is left open because
		// closing it would also close its result set.
		return Pair.pair(stmt, rs);
	}

	private static boolean hasPackage(final String pkgName) {

		return pkgName != null && !pkgName.trim().isEmpty();
	}

	// procedure name as requested
	private final String _rawName; 
	
	private String _owner;
	// package name if procedure is in a package
	private String _pkgName;
	private String _proc;
	private final boolean _valid;
	
	private final Map<String, Argument> params = new HashMap<String, Argument>();
	private static final Log LOG = Log.get(Procedure.class);

	// Oracle error codes treated as "not found or not authorized"
	private static final int OBJECT_DOES_NOT_EXIST = 6564;
	private static final int INSUFFICIENT_PRIVILEGES = 1031;
    private static final int MISSING_IDENTIFIER = 931;
    private static final int OBJECT_INCOMPATIBLE = 4047;
	/**
	 * The binds are positional in this order: NAME 1, SCHEMA 2, PART1 3, PART2 4, DBLINK 5,
	 * PART1_TYPE 6, NUM 7.
	 */
	private static final String PLSQL_DBMS_UTILITY_RESOLVE = "begin "
			+ " DBMS_UTILITY.NAME_RESOLVE ("
			+ "   name          => :NAME, "
			+ "   context       => 1,"
			+ "   schema        => :SCHEMA, "
			+ "   part1         => :PART1, "
			+ "   part2         => :PART2,"
			+ "   dblink        => :DBLINK, "
			+ "   part1_type    => :PART1_TYPE, "
			+ "   object_number => :NUM"
			+ ");"
			+ "end;";

}
