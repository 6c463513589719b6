/*
 * Holds one table or view of a Schema and the columns that parsed queries use from it. updateTable
 * walks a query's selected columns, group-by columns, join conditions and aggregate lists, keeping
 * only the fields that MiscUtil resolves to this schema and table. It creates or finds the
 * matching Column objects through addColumnIfNeeded, which consults the schema's DBInfo when one
 * is set. Each table records the schema's lastQueryStartId at creation, and the drawing code
 * compares it to mark new tables.
 */
package oracle.schema.analysis.queryanalysis;

import java.util.ArrayList;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.SQLOperations;

public class Table {
	private Schema schema;
	private String name;
    private String validName;
	private String viewSql;
	private ArrayList<Column> columns = new ArrayList<Column>();
	/**
	 * Both constructors go through the first one, which overwrites this value with the schema's
	 * lastQueryStartId.
	 */
	int generatedByQuery = -1;
	private boolean isFact = false;

	public Table(String name, Schema schema) {
		this.name = name;
		if (name != null)
			validName = name.contains("\"") ? name.replace("\"", "") : name.toUpperCase();
		this.schema = schema;
		this.generatedByQuery = schema.lastQueryStartId;

	}

	public Table(String name, Schema schema, ParseSql query) {
		this(name, schema);
		updateTable(name, schema, query);
	}

	/**
	 * Each column is found or created before its flag or link is set, so a column that appears
	 * only in a group-by, join or aggregate still gets added. Calling this again with another
	 * query adds no duplicate columns, because addColumnIfNeeded checks getColumn first.
	 */
	public void updateTable(String name, Schema schema, ParseSql query) {
		String fc = null;
		for (String field : query.getColumn()) {
			fc = MiscUtil.getColumnIfMatchedSchemaAndTable(field, schema.getName(), name);
			if (fc != null && !fc.trim().isEmpty()) {
				addColumnIfNeeded(fc);
			}
		}
		for (String field : query.getGroupBy()) {
			fc = MiscUtil.getColumnIfMatchedSchemaAndTable(field, schema.getName(), name);
			if (fc != null && !fc.trim().isEmpty()) {
				Column c = addColumnIfNeeded(fc);
				if (c != null)
					c.setGroupBy(true);
			}
		}
		addJoinIfNeededs(name, schema.getName(), query);

		addAggregateIfNeededs(query.getSum(), "sum");
		addAggregateIfNeededs(query.getCount(), "cnt");
		addAggregateIfNeededs(query.getAverage(), "avg");
		addAggregateIfNeededs(query.getMin(), "min");
		addAggregateIfNeededs(query.getMax(), "max");
	}

	private void addAggregateIfNeededs(ArrayList<String> list, String agg) {
		Column cl;
		for (String column : list) {
			String fc = MiscUtil.getColumnIfMatchedSchemaAndTable(column, schema.getName(), name);
			if (fc == null || fc.isEmpty())
				continue;

			cl = addColumnIfNeeded(fc);
			if (cl != null)
				cl.addAggregateIfNeeded(agg);
			else
				AnalysisLogger.logDebug("DBG:addAggregateIfNeededs - Skipped " + fc + " with " + agg);
		}
	}

	/**
	 * Each condition is split at the '=' position that MiscUtil.indexOf finds. Whichever side
	 * resolves to this table becomes the column, and the other side's raw text becomes its join
	 * partner. In a self-join where both sides resolve here, the link is recorded on both columns.
	 */
	public void addJoinIfNeededs(String table, String schema, ParseSql query) {
		for (String join : query.getJoin()) {
			int eq = MiscUtil.indexOf(0, join, "=");
			String field1 = join.substring(0, eq);
			String field2 = join.substring(eq + 1);
			String fc = MiscUtil.getColumnIfMatchedSchemaAndTable(field1, schema, table);
			if (fc != null && !fc.isEmpty())
				addJoinIfNeeded(fc, field2);
			fc = MiscUtil.getColumnIfMatchedSchemaAndTable(field2, schema, table);
			if (fc != null && !fc.isEmpty())
				addJoinIfNeeded(fc, field1);
		}
	}

	/**
	 * Returns the existing column, a new one, or null when dbInfo rejects the name, so callers
	 * must handle null. The check uses the schema's and table's validName and the column name
	 * uppercased without quotes.
	 */
	public Column addColumnIfNeeded(String name) {
		Column column = getColumn(name);
		if (column == null
				&& (schema.dbInfo == null || schema.dbInfo.isValid(this.schema.getValidName(), validName, name.toUpperCase().replace("\"", "")))) {
			column = new Column(name, this);
			columns.add(column);
		}
		return column;
	}

	/**
	 * Skips the DBInfo check and uses Column's three-argument constructor. An existing column of
	 * the same name is left as it is.
	 */
	public void addColumnIfNeededWithoutCheckingSchema(String colName) {
		Column column = getColumn(colName);
		if (column == null) {
			Column col = new Column(colName, this, true);
			columns.add(col);
		}
	}

	public Column getColumn(String name) {
		for (Column column : columns) {
			if (column != null && MiscUtil.oracleEqual(column.getName(), name)) {
				return column;
			}
		}
		return null;
	}

	/**
	 * Schema.getSuggestedFact and SchemaToDot use this to pick likely fact tables and to group
	 * nodes.
	 */
	public boolean isAggregate() {
		for (Column column : columns) {
			if (column != null && column.isAggregate())
				return true;
		}
		return false;
	}

	private Column addJoinIfNeeded(String name, String field) {
		Column column = addColumnIfNeeded(name);
		// if column not properly created (may be erroneous column name) then
		// ignore and return
		if (column != null)
			column.addJoinIfNeeded(field);
		else
			AnalysisLogger.logDebug("null colum " + name);

		return column;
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
  
	public ArrayList<Column> getColumns() {
		return columns;
	}

	public Schema getSchema() {
		return schema;
	}

	@Override
	public String toString() {
		return "\n  Table [name=" + name + ", schema=" + schema.getName() + ", columns=" + columns + ", isView="
				+ isView() + "]";
	}

	public String getViewSql() {
		return viewSql;
	}

	public void setViewSql(String viewSql) {
		this.viewSql = viewSql;
	}

	/**
	 * A table counts as a view exactly when view text has been set, as Schema.addViews does.
	 */
	public boolean isView() {
		if (viewSql == null)
			return false;

		return true;
	}

	public boolean isFact() {
		return isFact;
	}

	public void setFact(boolean isFact) {
		this.isFact = isFact;
	}
}
