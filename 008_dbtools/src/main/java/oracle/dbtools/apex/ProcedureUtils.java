/*
 * Runs a list of PL/SQL calls in order on the request's connection, each wrapped in its own
 * anonymous block.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import oracle.dbtools.common.util.Log;
import oracle.jdbc.OracleCallableStatement;

public class ProcedureUtils
{

	private static final String CALL_PROCEDURE =  "declare \n" + 
			"begin \n" + 
			"  %s;\n" + 
			"end;";

	
	public static void execute(final String[] procedures,final ModApexContext ctx) throws SQLException, IOException 
	{
		// A null array, like an empty one, runs nothing.
		if(procedures == null)
		{
			return;
		}
		
		String sql = null;
		for (final String procedureName : procedures) {
			
			// Each entry is pasted in as a statement, e.g. pkg.init becomes begin pkg.init; end;
			// inside the block.
			sql = String.format(CALL_PROCEDURE, procedureName);
			
			if(ctx.isDebug())
			{
				ctx.debug("\n ProcedureUtils.execute(): \n" + sql);
			}
			
			try (final OracleCallableStatement stmt = (OracleCallableStatement) ctx.getConnection().prepareCall(sql)) 
			{
				stmt.execute();		
			} 
			catch (final SQLException e) 
			{
				// The first failure marks the request as errored with a timestamp and rethrows, so
				// later entries do not run while earlier ones have already executed.
				final String errMsg = "Executing procedure failed for " + procedureName + "\n";
				ctx.getRequest().setError(true,errMsg,new Date());
				LOG.severe(errMsg);
				
				throw e;
			}
	
		}
		
	}
	
	
	private static final Log LOG = Log.get(ProcedureUtils.class);
	
}
