/*
 * A mutable bean that describes one source object to copy. It holds the owner and name, the target
 * object name, column-mapping text, a filter, merge-match columns, incremental-copy settings,
 * target-table options, row statistics as text, and link and transport switches. No getter or
 * setter validates or converts anything. Defaults: the three link switches are "no", resumeRow is
 * 1, and column matching is "EXACT".
 */
package oracle.dataingest.model;

import java.util.List;

public class SourceObject {

	/**
	 * Backed by avgRowLengthStr, so the text is returned exactly as it was set, unparsed.
	 */
	public String getAvgRowLength() {
		return avgRowLengthStr;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public String getColumnMatchingPolicy() {
		return columnMatchingPolicy;
	}

	public String getDblink() {
		return dblink;
	}

	/**
	 * False unless setEnableAVSupport was called with true.
	 */
	public boolean getEnableAVSupport()
	{
		return enableAVSupport;
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * False by default, like the other boolean switch.
	 */
	public boolean getIncrementalCopyBasedOnLastCopyValue() {
		return incrementalCopyBasedOnLastCopyValue;
	}

	public String getIncrementalCopyColumn() {
		return incrementalCopyColumn;
	}

	public String getListViewFlags() {
		return listViewFlags;
	}

	public List<String> getMergeMatchColumns() {
		return mergeMatchColumns;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Backed by numRowsStr and returned as the set text, not as a number.
	 */
	public String getNumRows() {
		return numRowsStr;
	}

	public String getOwner() {
		return owner;
	}

	/**
	 * 1 when never set. It can be null if set to null.
	 */
	public Long getResumeRow() {
		return resumeRow;
	}

	public String getSourceTargetColumnMapping()
	{
		return sourceTargetColumnMapping;
	}
	public String getTargetObjectName() {
		return targetObjectName;
	}

	public String getTargetTableDelimiterOption() {
		return targetTableDelimiterOption;
	}
	public String getTargetTableProcessingOption() {
		return targetTableProcessingOption;
	}

	public String getType() {
		return type;
	}

	public String getUseCloudDatabaseLinks() {
		return useCloudDatabaseLinks;
	}

	public String getUseDatabaseLink() {
		return useDatabaseLink;
	}


	public String getUseORDS() {
		return useORDS;
	}

	public void setAvgRowLength(String avgRowLength) {
		this.avgRowLengthStr = avgRowLength;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	public void setColumnMatchingPolicy(String columnMatchingPolicy) {
		this.columnMatchingPolicy = columnMatchingPolicy;
	}

	public void setDblink(String dblink) {
		this.dblink = dblink;
	}

	public void setEnableAVSupport(boolean enable)
	{
		enableAVSupport = enable;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}
	public void setIncrementalCopyBasedOnLastCopyValue(boolean enable) {
		this.incrementalCopyBasedOnLastCopyValue = enable;
	}

	public void setIncrementalCopyColumn(String name) {
		this.incrementalCopyColumn = name;
	}

	public void setListViewFlags(String listViewFlags) {
		this.listViewFlags = listViewFlags;
	}

	/**
	 * The list is stored by reference, not copied, so later changes by the caller show through.
	 */
	public void setMergeMatchColumns(List<String> mergeMatchColumns) {
		this.mergeMatchColumns = mergeMatchColumns;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public void setNumRows(String numRows) {
		this.numRowsStr = numRows;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public void setResumeRow(Long resumeRow) {
		this.resumeRow = resumeRow;
	}

	public void setSourceTargetColumnMapping(String sourceTargetColumnMapping)
	{
		this.sourceTargetColumnMapping = sourceTargetColumnMapping;
	}
	public void setTargetObjectName(String name) {
		this.targetObjectName = name;
	}
	public void setTargetTableDelimiterOption(String targetTableDelimiterOption) {
		this.targetTableDelimiterOption = targetTableDelimiterOption;
	}
	public void setTargetTableProcessingOption(String option) {
		this.targetTableProcessingOption = option;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setUseCloudDatabaseLinks(String useCloudDatabaseLinks) {
		this.useCloudDatabaseLinks = useCloudDatabaseLinks;
	}
	public void setUseDatabaseLink(String useDatabaseLink) {
		this.useDatabaseLink = useDatabaseLink;
	}


	public void setUseORDS(String useORDS) {
		this.useORDS = useORDS;
	}

	/**
	 * Null string fields mean the value was never set.
	 */
	private String owner = null;
	private String name = null;
	private String targetObjectName = null;
	private String sourceTargetColumnMapping = null;
	private boolean enableAVSupport = false;
	private String filter = null;
	private List<String> mergeMatchColumns = null;
	private String incrementalCopyColumn = null;
	private boolean incrementalCopyBasedOnLastCopyValue = false;
	private String targetTableProcessingOption = null;
	/**
	 * Row count and average row length are kept as text, and columnCount is the only numeric
	 * statistic.
	 */
	private String numRowsStr;
	private String avgRowLengthStr;
	private int columnCount;
	/**
	 * These switches are strings compared by value, not booleans, and each starts as "no".
	 */
	private String useDatabaseLink = "no";
	private String useORDS = "no";
	private String useCloudDatabaseLinks = "no";
	/**
	 * Starts at 1 and is boxed, so it may also be set to null.
	 */
	private Long resumeRow = 1L;
	private String listViewFlags;
	private String type;
	/**
	 * Starts as "EXACT" until a caller sets another policy.
	 */
	private String columnMatchingPolicy = "EXACT";
	private String targetTableDelimiterOption;
	private String dblink;
}
