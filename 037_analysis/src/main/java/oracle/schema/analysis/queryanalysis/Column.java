/*
 * Models one column that an analysed query references, tied to its Table. It collects what the
 * analysis finds: aggregate functions applied to the column, join strings, joined columns and
 * whether the column is grouped by. The main constructor normalizes the name, looks up the SQL
 * type through the schema's DBInfo using the full schema.table.column name, and stamps the column
 * with the schema's current query start id. A column counts as aggregated only when it has
 * recorded functions and a NUMERIC type.
 */
package oracle.schema.analysis.queryanalysis;

import java.util.ArrayList;

import oracle.schema.analysis.util.SQLOperations;

public class Column {
	private Table table;
	private String name;
	private String validName;
	private String type;
	private boolean isGroupBy;
	/**
	 * Holds the schema's query start id at creation time; it stays -1 for columns made with the
	 * no-schema constructor.
	 */
	int generatedByQuery = -1;

	private ArrayList<String> aggragate = new ArrayList<String>();
	private ArrayList<String> joinString = new ArrayList<String>();
	private ArrayList<Column> joinColumn = new ArrayList<Column>();


	public Column(String name,Table table) {
		this.name = SQLOperations.addDoubleQuoteForOracle(name);
		if (name != null){ // name may be null
			// A quoted name loses its quotes and keeps its case, and an unquoted name is
			// uppercased; for example, "Emp" in quotes gives Emp and emp_id gives EMP_ID.
			validName = this.name.contains("\"")?this.name.replace("\"", "") : this.name.toUpperCase();
		}
		this.table = table;
		// The type stays null when there is no DBInfo or the column is not found in it. Otherwise
		// it is a JDBCType name such as NUMERIC.
		type = table.getSchema().dbInfo == null ? null : table.getSchema().dbInfo.getColumnType(getFullName());
		generatedByQuery = table.getSchema().lastQueryStartId;
	}

	/**
	 * Bypasses the schema, so validName and type stay null and generatedByQuery stays -1; as a
	 * result isAggregate is always false for these columns.
	 */
	public Column(String name,Table table,boolean noSchema) {
		this.name = SQLOperations.addDoubleQuoteForOracle(name);
		this.table = table;
	}

	public Table getTable() {
		return table;
	}

	public String getName() {
		return name;
	}

	public String getValidName() {
		return validName;
	}

	public String getCleanName() {
		return SQLOperations.removeDoubleQuoteForPrepareStatement(name);
	}

	public String getType() {
		return type;
	}

	public ArrayList<String> getAggragate(){
		return this.aggragate;
	}

	public ArrayList<String> getJoins(){
		return this.joinString;
	}

	public ArrayList<Column> getJoinColumn(){
		return this.joinColumn;
	}

	public boolean isGroupBy(){
		return isGroupBy;
	}

	public void setGroupBy(boolean isGroupBy){
		this.isGroupBy = isGroupBy;
	}

	public boolean isAggregate(){
		// only numeric columns with an aggregate count as aggregated
		return aggragate!=null && !aggragate.isEmpty()&& type!=null && type.equals("NUMERIC");

	}

	/**
	 * True only if some recorded aggregate other than min or max exists, compared ignoring case.
	 * For example, [MAX, sum] gives true and [min, MAX] gives false.
	 */
	public boolean isRealAggregate() {
		if (!isAggregate()) return false;
		for (String agg: aggragate) {
			if (!agg.toLowerCase().equals("min") && !agg.toLowerCase().equals("max")) return true;
		}
		return false;
	}
	public void addAggregateIfNeeded(String aggregate){
		if(!this.aggragate.contains(aggregate)){
			this.aggragate.add(aggregate);
		}
	}

	public void addJoinIfNeeded(String join){
		if(!this.joinString.contains(join)){
			this.joinString.add(join);
		}
	}

	/**
	 * contains relies on Object identity because Column does not override equals, so two distinct
	 * objects for the same column are both kept.
	 */
	public void addJoinIfNeeded(Column join){
		if(!this.joinColumn.contains(join)){
			if (join != this) // not adding when join to itself.
			this.joinColumn.add(join);
		}
	}

	/**
	 * Unlike getFullName, this tolerates a missing table or schema and yields name, table.name or
	 * schema.table.name. It is used only when printing join columns.
	 */
	private String getColumnField(){
		if (this.table == null){
			return this.getName();
		}
		Schema schema = this.table.getSchema();
		if (schema == null) {
			return this.table.getName() + "." + this.getName();
		}else {
			return this.table.getSchema().getName() + "." + this.table.getName() + "." + this.getName();
		}
	}

	/**
	 * Requires a table that has a schema. This string is the key passed to DBInfo.getColumnType.
	 */
	public String getFullName(){
		return this.table.getSchema().getName()+ "." +this.table.getName()+"."+name;
	}
	
	@Override
	public String toString() {
		return "\n    Column [name=" + name + (type==null? "": ", type=" + type ) + 
				(isGroupBy? ", isGroupBy" : "")+ 
				(aggragate.isEmpty()?"":", aggragate="+aggragate) + 
				(joinColumn.isEmpty()?"": ", joinColumn="+joinColumnFields()) + 
				"]";
	}

	private String joinColumnFields() {
		String res = "[ ";
		String comma = "";
		for ( Column column : joinColumn) {
			// Null entries in the join list are skipped, so printing never dereferences them.
			if (column == null) continue;
			res += comma + column.getColumnField();
			comma = ", ";
		}
		return res + " ]";
	}
	
	public boolean isJoin() {
		return  joinColumn!=null && !joinColumn.isEmpty();
	}
}
