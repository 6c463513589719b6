package oracle.dataingest.copyjob;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;

import oracle.dataingest.messagequeue.MessageQueue;
import oracle.dataingest.metadata.model.Column;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Shared state, log formatting and copy-operation names for data copy tasks.
 */
public abstract class AbstractDataCopy {

  public AbstractDataCopy(Log ordsLogger) {
        this.ordsLogger = ordsLogger;
  }
  
  /**
   * Returns false as soon as any source column has a CLOB, BLOB, NCLOB, BFILE or ROWID type. An
   * empty map returns true.
   */
  public boolean isErrorLogTableFullySupported(SortedMap<Column, Column> columnMap) {
	  boolean result = true;
	  for (Map.Entry<Column, Column> mapEntry : columnMap.entrySet()) {
          Column sourceColumn = mapEntry.getKey();
    	  if (!result)
    		  break;
          // Types are compared in upper case, so "clob" and "CLOB" are treated alike. A null data
          // type throws here.
          String dataType = sourceColumn.getDataType().toUpperCase();
          switch (dataType) {
          case "CLOB":
          case "BLOB":
          case "NCLOB":
          case "BFILE":
          case "ROWID":
        	  // Falls through to an empty default, so there is no effect beyond setting the flag.
        	  // The loop check above then stops at the next entry.
        	  result = false;;
          default:
          }
	  }
	  return result;
  }
  
  //format a millisecond timestamp as a UTC date/time string
  protected String getDateFormatFromTimestamp(long logMessageTimestamp) {
	  LocalDateTime logDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(logMessageTimestamp), TimeZone.getTimeZone("UTC").toZoneId());
      // Uses a 12-hour clock with an AM/PM marker; for example, 13:05 UTC prints as "01:05:00.000
      // PM".
      DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss.SSS a");
      String logTimeStamp = logDateTime.format(formatter);
	  return logTimeStamp;
  }
  
  /**
   * Appends "timestamp  message" plus a newline to the given buffer and returns that same buffer.
   */
  protected StringBuffer getLogText(StringBuffer log, String logMsg, long logMessageTimestamp) {
	  LocalDateTime logDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(logMessageTimestamp), TimeZone.getTimeZone("UTC").toZoneId());
      DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss.SSS a");
      String logTimeStamp = logDateTime.format(formatter);
	  String logText = logTimeStamp  + "  " + logMsg + "\n";	 
	  log.append(logText);
	  return log;
  }
  
 /**
   *  Builds the timestamped text of the given log messages, one per line.
   * 
   * @param messages the log messages
   * @param firstTime skip the first message when true
   * @return the log text
   */
  protected StringBuffer getNextSetOfLogMessages(List<MessageQueue.TimestampedCopyLogMessages> messages, boolean firstTime) {
	  StringBuffer buf = new StringBuffer();
	  int i = 0;
	  // Skipping index 0 relies on the queue seeding each table's list with an "Initial" entry. An
	  // empty list gives an empty buffer.
	  if (firstTime)
		  i = 1;    // first message is the phrase "Initial"
	  int size = messages.size();
	  for (; i<size; i++) {
		  getLogText(buf, messages.get(i).logMessage, messages.get(i).timestamp);
	  }
	  return buf;
  }
	
  /**
   * Rounds to three decimals; for example, 1.23456 becomes 1235 thousandths, which is 1.235.
   */
  public static double roundToMillisecond(double elapsedTime) {
		long roundedValue = Math.round(1000.0 * elapsedTime);
		return (double)((double)roundedValue / (double)1000.0);
  }

  
  protected final boolean cloudDatabaseLinkModeActive = true;
  protected long tableRowCount = 0;  // keep track of the number of rows in the current table
  protected Long rowCopiedCount = Long.valueOf(0);  // keep track of the total number of rows copied to the target table

  protected boolean fatalErrorOccurred = false;  // copy task should bow out
  
  protected final Log ordsLogger;
    
  //constants used for ingest parameters
  public final static String SOURCE_TABLE_ALIAS_NAME = "src$merge$table";   // alias name for source table in the MERGE statement
  public static final String CREATE_TARGET_TABLE_COPY_OPERATION  = "createtable";   // do this when the table does not exist, do nothing if it does exist
  public static final String REPLACE_TARGET_TABLE_COPY_OPERATION  = "replacetable";   // do this when the table does not exist or exists - column mapping can change
  public static final String TRUNCATE_TARGET_TABLE_COPY_OPERATION = "truncatetable";   // do this when table exists, result is an empty target table with same column mapping. No error if table is not there
  public static final String APPEND_TARGET_TABLE_COPY_OPERATION   = "appendtable";     // independent of target table existing, insert all rows, any target column can be used
  public static final String REMOTE_TARGET_TABLE_COPY_OPERATION   = "remotetable";
  public static final String MERGE_TARGET_TABLE_COPY_OPERATION    = "mergetable";      // independent of target table existing, do a merge on all rows in source table compared to target table, insert if not exists, update is exists

}
