package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The columns of the browsed tables, keyed by table name: names, JDBC type names and nullability,
 * each array indexed by the column's position (from 1, as JDBC counts; index 0 is unused).
 */
public class SchemaBrowseData {
	public HashMap<String, String[]> columnNames = new HashMap<String, String[]>();
	public HashMap<String, String[]> columnTypes = new HashMap<String, String[]>();
	public HashMap<String, boolean[]> columnNullAbles = new HashMap<String, boolean[]>();

	/**
	 * Reads the columns of schema.table from the connection's metadata; a table without columns
	 * (or not found) gets no entry.
	 */
	public void browse(Connection conn, String schema, String table) throws SQLException {
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> types = new ArrayList<String>();
		ArrayList<Boolean> nullAbles = new ArrayList<Boolean>();
		DatabaseMetaData metaData = conn.getMetaData();
		try (ResultSet columns = metaData.getColumns(null, schema, table, null)) {
			while (columns.next()) {
				names.add(columns.getString("COLUMN_NAME"));
				int type = columns.getInt("DATA_TYPE");
				String typeName;
				try {
					typeName = JDBCType.valueOf(type).getName();
				} catch (IllegalArgumentException e) {
					typeName = columns.getString("TYPE_NAME");
				}
				types.add(typeName);
				nullAbles.add(columns.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
			}
		}
		if (names.isEmpty())
			return;
		String[] nameArray = new String[names.size() + 1];
		String[] typeArray = new String[names.size() + 1];
		boolean[] nullAbleArray = new boolean[names.size() + 1];
		for (int i = 0; i < names.size(); i++) {
			nameArray[i + 1] = names.get(i);
			typeArray[i + 1] = types.get(i);
			nullAbleArray[i + 1] = nullAbles.get(i);
		}
		columnNames.put(table, nameArray);
		columnTypes.put(table, typeArray);
		columnNullAbles.put(table, nullAbleArray);
	}
}
