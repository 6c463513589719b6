/*
 * Records one primary-key column by table, column and schema, with its type and nullability copied
 * from SchemaBrowseData when the column is found. Three flags record how the key was identified,
 * and toString shows them as S, B and C.
 */
package oracle.analysis.relational;

public class PK {
	
	public boolean PKColumnNullAble;
	public String PKColumnType;
	public String PKColumnName;
	public String PKTableName;
	public String PKSchema;
	public String PKessbaseTopDimensionMemberName;
	
	public boolean idByPLSQL  = false;
	public boolean idByBloom  = false;
	public boolean idByConstraint = false;
	
	public PK(){ }
	public PK(String tableName, String columnName) {
		PKColumnName = columnName;
		PKTableName = tableName;
	}
	
	public PK(String tableName, String columnName,String essbaseToAVExportTopValue, SchemaBrowseData  data) {
		this( tableName, columnName);
		
	    // These per-table arrays are looked up by table name; a table absent from data gives a
	    // null array and a NullPointerException at .length.
	    String [] PKStructAllColumsNames =  data.columnNames.get(PKTableName);
	    String [] PKStructAllColumsTypes = data.columnTypes.get(PKTableName);
		boolean [] columnNullAbles= data.columnNullAbles.get(PKTableName);
		int id=1;
		// The scan starts at index 1, so a column at index 0 is never matched and keeps a null
		// type and false nullability. With duplicate names, the last match wins.
		for(int i=id; i<(PKStructAllColumsNames.length); i++)
			if (columnName.equals (PKStructAllColumsNames[i])){
				PKColumnType = PKStructAllColumsTypes[i];
				PKColumnNullAble = columnNullAbles[i];
				PKessbaseTopDimensionMemberName = essbaseToAVExportTopValue;
				}

	}
	
	@Override
	public String toString(){
		// For example, with idByPLSQL and idByConstraint set this prints "PK [PKColumnName=ID,
		// PKTableName=T SC]".
		return "PK [PKColumnName=" + PKColumnName + ", PKTableName=" + PKTableName +" "+(idByPLSQL?"S":"") 
		+(idByBloom?"B":"") + (idByConstraint?"C":"") + "]";
	}
}
