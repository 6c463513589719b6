/*
 * Read side of the copy progress queue: per-table statistics, counters, progress messages and
 * timestamped log entries keyed by owner.name, plus the overall finish time and last pull time,
 * for the code that reports progress.
 */
package oracle.dataingest.messagequeue;

import java.util.List;
import java.util.Map;

import oracle.dataingest.messagequeue.MessageQueue.TimestampedCopyLogMessages;
import oracle.dataingest.model.SourceObject;
import oracle.dataingest.model.TableStatistics;

public interface DeQueue {

	public Map<String,Long> getBytesCopied();
	public Map<String,TableStatistics> getComputedTableStats();
	public TableStatistics getComputedTableStatsForTable(String qualifiedTableName);
    public Map<String,String> getCopyProgressMessages();
	public Map<String,Double> getElapsedTimes();
	public Long getFinishTime();
	public Long getLastMessagePullTime();
	public Map<String,Long> getMaxNumberOfRows();
	public Long getMaxNumberOfRowsSetting(String qualifiedTableName);
	public Map<String,Long> getRowsInserted();
	public Map<String,Boolean> getTableCopied();
	public List<SourceObject> getTables();
    /**
     * In MessageQueue, this call also records the time of the pull.
     */
    public Map<String, List<TimestampedCopyLogMessages>> getTimestampedCopyLogMessages();
}
