/*
 * Immutable holder that gives a data copy task its source tables, their source-to-target column
 * mappings, the prefix for error log table names, the client's timestamp offset and a row limit.
 * All values are fixed at construction and read through getters. The lists are stored as passed
 * in, so later changes the caller makes to them stay visible.
 */
package oracle.dataingest.copyjob;

import java.util.List;

import oracle.dataingest.model.SourceObject;
import oracle.dataingest.model.SourceTargetColumnMapperObject;

/**
 * Used by the Data copy job task to supply table column mappings and table rows
 *
 */
public class DataCopyJobTaskDetails {
	
	public DataCopyJobTaskDetails(List<SourceObject> tables, List<SourceTargetColumnMapperObject> columnMappings, String errorLogTablePrefix, int timestampOffset, Long maxRows) {
		this.tables = tables;
		this.columnMappings = columnMappings;
		this.errorLogTablePrefix = errorLogTablePrefix;
		this.timestampOffset = timestampOffset;
		this.maxRows = maxRows;
	}
	
	public List<SourceTargetColumnMapperObject> getColumnMappings() {
		return columnMappings;
	}

	public Long getMaxRows() {
		return maxRows;
	}

	public List<SourceObject> getTables() {
		return tables;
	}


	public int getTimestampOffset() {
		return timestampOffset;
	}

	public String getErrorLogTablePrefix() {
		return errorLogTablePrefix;
	}

	private final List<SourceObject> tables;
	private final List<SourceTargetColumnMapperObject> columnMappings;
	private final String errorLogTablePrefix;
    private final int timestampOffset;
	private final Long maxRows;
}
