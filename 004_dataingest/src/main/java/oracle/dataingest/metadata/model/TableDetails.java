/*
 * A mutable holder that bundles a table's CREATE TABLE DDL text with its Column objects, its
 * column names and its TableConstraint list, so the metadata for one table moves as one value. The
 * lists are kept by reference, and the setters replace them whole. Nothing checks that the names
 * list agrees with the columns list.
 */
package oracle.dataingest.metadata.model;

import java.util.List;

public class TableDetails {

	private String createTableDDL;
	private List<Column> columns;
	private List<String> columnNames;
	private List<TableConstraint> tableConstraints;

	public TableDetails(String createTableDDL, List<Column> columns, List<String> columnNames,  List<TableConstraint> tableConstraints) {
		super();
		this.createTableDDL = createTableDDL;
		this.columns = columns;
		this.columnNames = columnNames;
		this.tableConstraints = tableConstraints;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public String getCreateTableDDL() {
		return this.createTableDDL;
	}


	public List<TableConstraint> getTableConstraints() {
		return tableConstraints;
	}

	public void setColumnNames(List<String> columnNames) {
		this.columnNames = columnNames;
	}

	public void setColumns(List<Column> columns) {
		this.columns = columns;
	}

	public void setCreateTableDDL(String createTableDDL) {
		this.createTableDDL = createTableDDL;
	}

	public void setTableConstraints(List<TableConstraint> tableConstraints) {
		this.tableConstraints = tableConstraints;
	}
}
