/*
 * Shared progress store between a running data copy and the UI that polls it, serving as both the
 * writer (EnQueue) and the reader (DeQueue) view of one object. The constructor seeds one entry
 * per source table, keyed owner.name, in every per-table map except the row limits. The copy then
 * appends log messages and SQL and overwrites counters, while the reader fetches the maps
 * directly, and each fetch of the log messages stamps the pull time. The two log methods drop
 * writes for a table name not seeded at construction, but the setters accept them.
 */
package oracle.dataingest.messagequeue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.dataingest.messagequeue.MessagesAndParameters.NameValuePair;
import oracle.dataingest.model.SourceObject;
import oracle.dataingest.model.TableStatistics;

/**
 * Message transfer from the copy run to the UI.
 *
 */
public class MessageQueue implements EnQueue, DeQueue{

    

    /**
     * The table list is kept by reference. Each table starts as not copied, with zero rows, zero
     * elapsed time and zero bytes, an empty progress message, an empty SQL list, and a log holding
     * one "Initial" entry stamped with the current time without the client offset.
     */
    public MessageQueue(List<SourceObject> tables, int timestampOffset) {
        this.tables = tables;
        this.timestampOffset = timestampOffset;

        for (SourceObject table : tables) {

            String fullyQualObjName = table.getOwner() + "." + table.getName();
            tableCopied.put(fullyQualObjName, false);
            rowsInserted.put(fullyQualObjName, 0L);
            elapsedTimes.put(fullyQualObjName, 0.0);
            bytesCopied.put(fullyQualObjName, 0L);

            TableStatistics tableStats = new TableStatistics();
            tableStats.setInputAverageRowLengthStr(table.getAvgRowLength());
            tableStats.setInputNumberOfRowsStr(table.getNumRows());
            // Statistics text that is null, empty or "-" leaves the numeric value unset. Any other
            // non-numeric text, such as "12.5", makes valueOf throw NumberFormatException, and
            // construction fails.
            if (table.getAvgRowLength() != null && !table.getAvgRowLength().isEmpty() && !table.getAvgRowLength().equals("-"))
                tableStats.setOutputAverageRowLength(Integer.valueOf(table.getAvgRowLength()));
            if (table.getNumRows() != null && !table.getNumRows().isEmpty() && !table.getNumRows().equals("-"))
                tableStats.setOutputNumberOfRows(Long.valueOf(table.getNumRows()));

            computedTableStats.put(fullyQualObjName, tableStats);
           
            copyProgressMessage.put(fullyQualObjName, "");
            // A CopyOnWriteArrayList lets a reader iterate a snapshot while the copy thread
            // appends, without ConcurrentModificationException. The seeded "Initial" entry sits at
            // index 0, which getNextSetOfLogMessages skips when firstTime is true.
            copyLogMessages.put(fullyQualObjName, new CopyOnWriteArrayList<>(Arrays.asList(new TimestampedCopyLogMessages("Initial", Instant.now().toEpochMilli()))));
           
            copyLogSql.put(fullyQualObjName, new ArrayList<>());
        }
    }

    /**
     * Each getter returns the stored HashMap itself rather than a copy, so callers see later
     * updates, and any change they make alters the queue's state.
     */
    @Override
    public Map<String, Long> getBytesCopied() {
        return bytesCopied;
    }

    @Override
    public Map<String, TableStatistics> getComputedTableStats() {
        return computedTableStats;
    }

    @Override
    public TableStatistics getComputedTableStatsForTable(String qualifiedTableName) {
        return computedTableStats.get(qualifiedTableName);
    }

    @Override
    public Map<String, String> getCopyProgressMessages() {
        return copyProgressMessage;
    }

    @Override
    public Map<String, Double> getElapsedTimes() {
        return elapsedTimes;
    }

    @Override
    public Long getFinishTime() {
        return finishTime;
    }

    @Override
    public Long getLastMessagePullTime() {
        return lastMessagePullTime;
    }

    @Override
    public Map<String, Long> getMaxNumberOfRows() {
        return maxNumberOfRows;
    }

    /**
     * No row limits are seeded, so this returns null for a table until setMaxNumberOfRowsSetting
     * has been called for it.
     */
    @Override
    public Long getMaxNumberOfRowsSetting(String qualifiedTableName) {
        return maxNumberOfRows.get(qualifiedTableName);
    }

    @Override
    public Map<String, Long> getRowsInserted() {
        return rowsInserted;
    }

    @Override
    public Map<String, Boolean> getTableCopied() {
        return tableCopied;
    }

    @Override
    public List<SourceObject> getTables() {
        return tables;
    }

    /**
     * Each fetch also records the current time as the last pull time, so getLastMessagePullTime
     * reports when a reader last asked for messages.
     */
    @Override
    public Map<String, List<TimestampedCopyLogMessages>> getTimestampedCopyLogMessages() {
        setLastMessagePullTime(Instant.now().toEpochMilli());
        return copyLogMessages;
    }
    
    public Map<String, List<String>> getCopyLogSql() {
        return copyLogSql;
    }

    @Override
    public void logCopySourceMessage(SourceObject sourceObj, String logMsg, NameValuePair[] parameters) {
        String fullyQualifiedTableName = sourceObj.getOwner() + "." + sourceObj.getName();
        logCopySourceMessage(fullyQualifiedTableName, logMsg, parameters);
    }

    @Override
    public void logCopySourceMessage(String fullQualName, String logMsg, NameValuePair[] parameters) {
        
        /* If another thread is busy sending the logging messages, wait briefly,
           giving up after two short sleeps. A few messages might be missed. */
        
        int breakOutCounter = 0;
        // While the busy flag is set, this sleeps 2 ms at most twice, about 4 ms in all, and then
        // appends regardless; an InterruptedException just ends that sleep early.
        if (busySendingLoggingMessages) {
            while (busySendingLoggingMessages && ++breakOutCounter <= 2) {
                // wait
        
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                }
                    
             }
        }
       
        
        List<TimestampedCopyLogMessages> tableMessages = copyLogMessages.get(fullQualName);
        // Messages for a name the constructor did not seed are dropped without notice.
        if (tableMessages != null) {
            // Shifts the current time back by the client offset in minutes. With an offset of 60
            // it subtracts 60 * 60,000 = 3,600,000 ms, and a negative offset moves the time
            // forward.
            long localClientTimeMilli = Instant.now().toEpochMilli() - (this.timestampOffset * 60L * 1000L /*Milliseconds in a minute*/);   // get the local time for the displaying client (web browser)
            tableMessages.add(new TimestampedCopyLogMessages(logMsg, parameters, localClientTimeMilli));
        }
        

    }

    @Override
    public void logCopySourceSql(String fullQualName, String sql) {
          /* If another thread is busy sending the logging messages, wait briefly,
             giving up after two short sleeps. A few statements might be missed. */
           
           int breakOutCounter = 0;
           if (busySendingLoggingMessages) {
               while (busySendingLoggingMessages && ++breakOutCounter <= 2) {
                   // wait
           
                   try {
                       Thread.sleep(2);
                   } catch (InterruptedException e) {
                   }
                       
                }
           }
          
           
           List<String> tableSql = copyLogSql.get(fullQualName);
           // As with the message log, SQL for an unseeded table name is dropped.
           if (tableSql != null) {
               String logSQL = sql;
               // Adds a closing semicolon unless the statement starts with "/" or already ends
               // with ";" after trimming: "SELECT 1" becomes "SELECT 1;", while "/" and "BEGIN
               // NULL; END;" are stored unchanged. A null statement is stored as null.
               if (sql != null && !sql.startsWith("/") && !logSQL.trim().endsWith(";"))
                   logSQL += ";";
               tableSql.add(logSQL);
           }
    }
    
    @Override
    public void setBytesCopied(String qualifiedTableName, Long bytesCopied) {
        this.bytesCopied.put(qualifiedTableName, bytesCopied);
    }

    @Override
    public void setComputedTableStats(String qualifiedTableName, TableStatistics computedTableStats) {
        this.computedTableStats.put(qualifiedTableName, computedTableStats);
    }

    public void setCopyProgressMessage(String qualifiedTableName, String copyProgressMessage) {
        this.copyProgressMessage.put(qualifiedTableName, copyProgressMessage);

    }

    @Override
    public void setElapsedTimes(String qualifiedTableName, Double elapsedTime) {
        elapsedTimes.put(qualifiedTableName, elapsedTime);
    }

    @Override
    public void setFinishTime(Long finishTime) {
        this.finishTime = finishTime;
    }

    @Override
    public void setLastMessagePullTime(Long lastMessagePullTime) {
        this.lastMessagePullTime = lastMessagePullTime;
    }

    @Override
    public void setMaxNumberOfRowsSetting(String qualifiedTableName, Long maximumNumberOfRows) {
        this.maxNumberOfRows.put(qualifiedTableName, maximumNumberOfRows);
    }

    @Override
    public void setRowsInserted(String qualifiedTableName, Long rowsInserted) {
        this.rowsInserted.put(qualifiedTableName, rowsInserted);
    }

    @Override
    public void setTableCopied(String qualifiedTableName, Boolean tableCopied) {
        this.tableCopied.put(qualifiedTableName, tableCopied);
    }

    /**
     * Replaces only the list; the per-table maps are not reseeded, so new tables get no entries,
     * and log calls for them are dropped.
     */
    @Override
    public void setTables(List<SourceObject> tables) {
        this.tables = tables;
    }

    /**
     * Both log methods check this flag and wait briefly while it is true.
     */
    private boolean busySendingLoggingMessages = false;

    private long lastMessagePullTime;
    /**
     * Stays -1 until setFinishTime is called; lastMessagePullTime starts at 0 until the first
     * pull.
     */
    private long finishTime = -1;

    private List<SourceObject> tables;
    private final int timestampOffset;  // minutes offset of the displaying client from UTC
    private Map<String, Boolean> tableCopied = new HashMap<>();
    private Map<String, Long> rowsInserted = new HashMap<>();
    private Map<String, Double> elapsedTimes = new HashMap<>();
    /**
     * The lists inside copyLogMessages are copy-on-write, while those inside copyLogSql are plain
     * ArrayLists.
     */
    private Map<String, List<TimestampedCopyLogMessages>> copyLogMessages = new HashMap<>();
    private Map<String, List<String>> copyLogSql = new HashMap<>();
    private Map<String, String> copyProgressMessage = new HashMap<>();
    private Map<String, Long> bytesCopied = new HashMap<>();
    private Map<String, TableStatistics> computedTableStats = new HashMap<>();
    private Map<String, Long> maxNumberOfRows = new HashMap<>();
    


   
    /**
     * One log entry: the message text, optional name/value parameters and an epoch-millisecond
     * timestamp, which entries added through logCopySourceMessage already carry shifted to client
     * time.
     */
    public static class TimestampedCopyLogMessages {
        public TimestampedCopyLogMessages(String logMessage, long timestamp) {
            this.logMessage = logMessage;
            // In this form, parameters is an empty String array and nameValueParameters is null.
            this.parameters = new String[0];
            this.timestamp = timestamp;
            this.nameValueParameters = null;
        }
        public TimestampedCopyLogMessages(String logMessage, NameValuePair[] parameters, long timestamp) {
            this.logMessage = logMessage;
            this.parameters = new String[0];
            this.nameValueParameters = parameters;
            this.timestamp = timestamp;
        }
        public final String logMessage;
        public final String[] parameters;
        public final NameValuePair[] nameValueParameters;
        public final long timestamp;
    }

}
