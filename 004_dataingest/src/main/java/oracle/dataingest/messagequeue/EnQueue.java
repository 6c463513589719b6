/*
 * Write side of the copy progress queue, used while a copy runs to append log messages and SQL per
 * table and to set counters, statistics, elapsed times and completion flags keyed by owner.name.
 */
package oracle.dataingest.messagequeue;

import java.util.List;

import oracle.dataingest.messagequeue.MessagesAndParameters.NameValuePair;
import oracle.dataingest.model.SourceObject;
import oracle.dataingest.model.TableStatistics;

public interface EnQueue {

    /**
     * Takes the table object instead of its qualified name; MessageQueue builds owner.name from it
     * and delegates to the string form.
     */
    public void logCopySourceMessage(SourceObject sourceObj, String logMsg, NameValuePair[] parameters);

    public void logCopySourceMessage(String fullyQualifiedTableName, String logMsg, NameValuePair[] parameters);

    public void logCopySourceSql(String fullyQualifiedTableName, String sql);

    public void setBytesCopied(String qualifiedTableName, Long bytesCopied);

    public void setComputedTableStats(String qualifiedTableName, TableStatistics computedTableStats);

    public void setElapsedTimes(String qualifiedTableName, Double elapsedTime);

    public void setFinishTime(Long finishTime);

    public void setLastMessagePullTime(Long lastMessagePullTime);

    public void setMaxNumberOfRowsSetting(String qualifiedTableName, Long maximumNumberOfRows);

    public void setRowsInserted(String qualifiedTableName, Long rowsInserted);

    public void setTableCopied(String qualifiedTableName, Boolean tableCopied);

    public void setTables(List<SourceObject> tables);

}
