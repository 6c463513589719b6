/*
 * Per-request record that the request pipeline fills in and hands to Statistics.addRequest at the
 * start and finishRequest at the end. It reads configuration, bytes written and start time through
 * the request context. It holds the database time, a file-download flag, an error flag with its
 * message, and accumulated monitor text.
 */
package oracle.dbtools.apex.statistics;

import java.util.Date;

import oracle.dbtools.apex.ModApexContext;

public class Request {

  private final ModApexContext _ctx;
  private long _execTime;
  /**
   * Kept as 0 or 1 so finishRequest can add it straight into the file-download total.
   */
  private int _file = 0;
  private int _errCount = 0;
  private ErrorMessage _err;
  private StringBuilder _monitorInfo = null;

  public Request(ModApexContext modApexContext) {
    this._ctx = modApexContext;
  }

  public void setDBTime(long time) {
    this._execTime = time;
  }

  public long getDBTime() {
    return _execTime;
  }

  /**
   * Statistics reads its on/off switches through this, for example "status.statistics" and
   * "log.logging", falling back to the given default.
   */
  public String getConf(String name, String defaultValue) {
		return _ctx.getConfiguration().get(name, defaultValue);
  }

  public double getBytesWritten() {
    return _ctx.getBytesWritten();
  }

  /**
   * Wall-clock milliseconds since the context's start time. finishRequest samples it once as the
   * processing time.
   */
  public long getElapsedTime() {
    return (System.currentTimeMillis() - _ctx.getStartTime());
  }

  public void setFile(boolean file) {
    this._file = file?1:0;
  }

  public int getFile() {
    return _file;
  }

  /**
   * The count is 0 or 1 and is summed into the error total. A message object is built even when
   * err is false, but cacheError keeps it only when the count is 1.
   */
  public void setError(boolean err, String msg, Date date) {
    this._errCount = err?1:0;
    _err = new ErrorMessage(msg, date);
  }

  public int getErrorCount() {
    return _errCount;
  }

  public ErrorMessage getErrorMessage() {
    return _err;
  }

  /**
   * Values are joined by a single trailing space, so two calls give "a b ".
   */
  public void setMonitorInfo(Object value) {
    if (_monitorInfo == null) _monitorInfo = new StringBuilder();
    _monitorInfo.append(value).append(" ");
  }

  /**
   * Requires at least one earlier setMonitorInfo call, since the builder is created lazily there.
   * cacheLogging always adds two entries before reading it.
   */
  public String getMonitorInfo() {
    return _monitorInfo.toString();
  }

}
