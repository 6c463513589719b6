/*
 * Builds and runs one Oracle query per column that counts, for each character position, how often
 * each character occurs there, weighted by how many rows hold each distinct value. The per-column
 * method quotes the table and column names, binds the position limit and turns each result row
 * into a CharDistribution. The two multi-column methods call it once per name and collect the
 * lists in a map. Errors are logged, and the rows read so far are returned.
 */
package oracle.schema.analysis.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;

public class SQLColumnCharDistribution {
	/**
	 * Bound into "rownum < ?", so 25 yields positions 1 to 24.
	 */
	public final static int analysisChars=25;
	/**
	 * st collapses the column to distinct values with their row counts, and x supplies the
	 * positions; the cross join takes substr at each position, so values shorter than a position
	 * fall into a null-character group there.
	 */
	private final static String queryFormat="with st as (select %s, count(*) cs from %s group by %s),"
			+ "x as (select rownum r from dual connect by rownum < ?)"
			+ " select x.r, substr(%s, x.r, 1), sum(cs) cs from st, x group by x.r, substr(%s, x.r, 1)"
			+ "order by 1, 2";
	public static ArrayList<CharDistribution> getColumnCharDistribution(Connection conn, String tableName, String columnName){
		
		ArrayList<CharDistribution> res = new ArrayList<CharDistribution>();
		String column = identifier(columnName);
		String table = identifier(tableName);
		String query = String.format(queryFormat, column, table, column, column, column);
        try(PreparedStatement preparedStatement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
            preparedStatement.setInt(1, analysisChars);
            try(ResultSet rs = preparedStatement.executeQuery())
    		{
        		while (rs.next()) {
        			int pos = rs.getInt(1);
        			String cs = rs.getString(2);
        			long cnt= rs.getLong(3);
        			CharDistribution r = new CharDistribution(pos, cs, cnt);
        			res.add(r);
        		}
    		} catch (Exception e) {
    			AnalysisLogger.logError("SQLColumnCharDistribution"+".rs("+query+") was aborted due to Exception: "+e.getMessage());
    		}
        } catch (Exception e) {
			AnalysisLogger.logError("SQLColumnCharDistribution"+".pr("+query+") was aborted due to Exception: "+e.getMessage());
		}

		return res;
	}
	
	/**
	 * Dot-separated parts that are plain identifiers or already double-quoted pass through; any
	 * other part is quoted with inner quotes doubled, e.g. my table.col becomes "my table".col.
	 */
	private static String identifier(String name){
		if(name==null)
			return name;
		StringBuilder sb = new StringBuilder();
		String[] parts = name.trim().split("\\.", -1);
		for(int i=0; i<parts.length; i++){
			if(i>0)
				sb.append('.');
			String p = parts[i].trim();
			if(p.matches("[A-Za-z][A-Za-z0-9_$#]*") || p.matches("\"[^\"]+\""))
				sb.append(p);
			else
				sb.append('"').append(p.replace("\"", "\"\"")).append('"');
		}
		return sb.toString();
	}
	
	public static HashMap<String, ArrayList<CharDistribution> > getColumnsCharDistribution(Connection conn, String tableName, String[] columnNames){
		ArrayList<CharDistribution> tmp=null;
		HashMap<String, ArrayList<CharDistribution>> res=new HashMap<String, ArrayList<CharDistribution>>();
		// A repeated name runs its query again and the later list replaces the earlier one.
		for(String c: columnNames){
		  	tmp=getColumnCharDistribution(conn, tableName, c);
		  	res.put(c, tmp);
		}
		
		return res;
	}
	
	
	public static HashMap<String, ArrayList<CharDistribution> > getColumnsCharDistribution(Connection conn, String tableName, ArrayList<String> columnNames){
		ArrayList<CharDistribution> tmp=null;
		HashMap<String, ArrayList<CharDistribution>> res=new HashMap<String, ArrayList<CharDistribution>>();
		for(String c: columnNames){
		  	tmp=getColumnCharDistribution(conn, tableName, c);
		  	res.put(c, tmp);
		}
		
		return res;
	}
	
}
