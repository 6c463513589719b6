/*
 * Keeps running totals for served requests, such as pages, bytes, errors, file downloads,
 * processing and database time, and the set of in-flight requests. It also keeps bounded lists of
 * recent error messages and log lines. Requests enter through addRequest and leave through
 * finishRequest, which folds their figures into the totals under the _activeRequests lock.
 * finishRequest also passes each request to cacheError and cacheLogging. Readers either take a
 * Report, which copies the figures and lists and computes its own sorted timings, or call toString
 * for an HTML-flavoured text summary, which is logged every 1000 pages.
 */
package oracle.dbtools.apex.statistics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.common.util.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.UniversalConnectionPoolStatistics;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;

/**
 * Collects and caches request statistics, error messages and log entries.
 */
public class Statistics {

  /**
   * Tracking is on only when "status.statistics" equals "true", ignoring case. The same test in
   * finishRequest decides whether the request is removed and counted.
   */
  public void addRequest(Request req) {
    if (req.getConf("status.statistics", "false").equalsIgnoreCase("true"))
      synchronized (_activeRequests) {
        _activeRequests.add(req);
      }
  }

  public void cacheError(Request req) {
    // Only requests whose error count is 1 are kept. When the list grows past the limit, entries
    // are dropped from the front, so the oldest go first and the list ends at exactly the limit.
    if (Boolean.parseBoolean(req.getConf("error.keepErrorMessages", "false"))) {
    	if (req.getErrorCount() == 1) {
	        _errorMessages.add(req.getErrorMessage());
		      if (_errorMessages.size() > getErrorMaxEntries()) { // remove old errors
		        // A loop rather than a single removal, so that lowering the limit through
		        // setErrorMaxEntries is caught up on the next add.
		        while (_errorMessages.size() > getErrorMaxEntries()) {
		          _errorMessages.remove(0);
		        }
		      }
    	}
    }
  }

  public void cacheLogging(Request req, long processingTime) {
    if (Boolean.parseBoolean(req.getConf("log.logging", "false"))) {
      // Before the entry is stored, the request's monitor text gets the database and processing
      // times. With DB time 12 and processing 40 the stored line is "DBTime 12 ms ProcessingTime
      // 40 ms <br />".
      if (_monitorInfo != null) {
        req.setMonitorInfo("DBTime " + req.getDBTime() + " ms");
        req.setMonitorInfo("ProcessingTime " + processingTime + " ms");
        _monitorInfo.add(req.getMonitorInfo() + "<br />");
        if (_monitorInfo.size() > getLogMaxEntries()) { // remove old log entries
	          while (_monitorInfo.size() > getLogMaxEntries()) {
	            _monitorInfo.remove(0);
	          }
	      }
      }
    }
  }

  public void clearErrorMessages() {
    // Clearing locks the list itself, while additions happen inside finishRequest under the
    // _activeRequests lock.
    synchronized (_errorMessages) {
      _errorMessages.clear();
    }
  }

  public void clearLogging() {
    synchronized (_monitorInfo) {
      _monitorInfo.clear();
    }
  }
  

  /**
   * Folds one finished request into the totals. Nothing happens unless "status.statistics" is
   * "true".
   */
  public void finishRequest(Request req) {

    long processingTime = 0L;
    if (req.getConf("status.statistics", "false").equalsIgnoreCase("true")) {
      synchronized (_activeRequests) {
        // The elapsed time is taken once here and used for the total, the sample list and the log
        // line, so all three agree.
        processingTime = req.getElapsedTime();
        _bytesSent += req.getBytesWritten();
        _totalProcessingTime += processingTime;
        _totalDBTime += req.getDBTime();
        // Per-request samples, which feed min, median and max, are kept only in debugger mode. The
        // totals and page count grow for every tracked request.
        if (req.getConf("debug.debugger", "false").equalsIgnoreCase("true")) {
          _totalTimes.add(processingTime);
          _dbTimes.add(req.getDBTime());
        }
        _pagesServed++;
        _activeRequests.remove(req);
        _totalFiles += req.getFile();
        _totalErrors += req.getErrorCount();
        cacheError(req);
        cacheLogging(req, processingTime);
      }
      // _pagesServed is a double, so this holds at 1000.0, 2000.0 and so on. The summary is logged
      // once per thousand pages, outside the lock.
      if (_pagesServed % 1000 == 0) {
        print();
      }
    }
  }

  public int getErrorMaxEntries() {
    return ERROR_MAXENTRIES;
  }

  /**
   * Returns the live list, not a copy. Report copies it before use.
   */
  public ArrayList<ErrorMessage> getErrors() {
    return _errorMessages;
  }

  public int getLogMaxEntries() {
    return LOG_MAXENTRIES;
  }

  public ArrayList<String> getMonitorInfo() {
    return _monitorInfo;
  }

  /**
   * Each call builds a new snapshot; see Report.
   */
  public Report getReport() {
  	return new Report(this);
  }

  public void print() {
    if (LOG.isLoggable(Log.INFO)) {
      LOG.info(toString());
    }
  }

  /**
   * Only changes the limit. The list is trimmed the next time an error is cached.
   */
  public void setErrorMaxEntries(int maxEntries) {
    ERROR_MAXENTRIES = maxEntries;
  }

  public void setLogMaxEntries(int maxEntries) {
    LOG_MAXENTRIES = maxEntries;
  }
  
  /**
   * Lists borrowed and available connection counts for every pool known to the Universal
   * Connection Pool manager. If the pool API throws, the failure is logged at fine level and the
   * text built so far is returned.
   */
  private static String getCacheInfos() {
    final StringBuilder b = new StringBuilder();
    try {
      final UniversalConnectionPoolManager mgr = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
      for (String poolName : mgr.getConnectionPoolNames()) {
        final UniversalConnectionPool pool = mgr.getConnectionPool(poolName);
        final UniversalConnectionPoolStatistics stats = pool.getStatistics();
        final int usedCount = stats.getBorrowedConnectionsCount();
        final int availableCount = stats.getAvailableConnectionsCount();
        b.append("Connections in the pool ").append(poolName);
        b.append(":\n\tActive: ").append(usedCount);
        b.append("\n\tAvailable: ").append(availableCount);
        b.append("\n");
      }
    } catch (UniversalConnectionPoolException e) {
      LOG.fine(e);
    }
    
    
    return b.toString();
  }
  
  @Override
  public String toString() {

    // Sorts the live lists in place so the index-based min, median and max below work; _totalTimes
    // is sorted under the _activeRequests lock, the same lock finishRequest appends under.
    synchronized (_activeRequests) {
      Collections.sort(_dbTimes);
      Collections.sort(_totalTimes);
    }
    final StringBuilder sb = new StringBuilder();
    sb.append("Current Time:\t").append(Calendar.getInstance().getTime());
    sb.append("<br />\n");
    sb.append("Server Uptime:\t").append(formatTime(System.currentTimeMillis() - _uptimeMS));
    sb.append("<br />\n");
    sb.append("Total Accesses:\t").append(_pagesServed);
    sb.append("<br />\n");
    sb.append("Total Traffic:\t").append(formatBytes(_bytesSent));
    sb.append("<br />\n");
    sb.append("Total Errors:\t").append(_totalErrors);
    sb.append("<br />\n");
    sb.append("Total File Downloads:\t").append(_totalFiles);
    sb.append("<br />\n");
    sb.append("Total Processing Time:\t").append(formatTime(_totalProcessingTime));
    sb.append("<br />\n");

    // The sample list fills only in debugger mode, so without it this shows "No Requests Yet" even
    // after pages were served.
    if (_totalTimes.size() > 0) {
      sb.append("Processing Time in milliseconds:").append("<br />");
      sb.append("\t");
      sb.append("Minimum: ").append( Math.round((_totalTimes.get(0))));
      sb.append("   ");
      // The average divides by all pages served, not by the number of samples.
      sb.append("Average: ").append(Math.round(_totalProcessingTime / _pagesServed));
      sb.append("   ");
      // The index is size/2 with integer division, so with 4 samples it picks index 2, the upper
      // of the two middle values. Timings averages the two instead.
      sb.append("Median: ").append(Math.round(_totalTimes.get(Math.round(_totalTimes.size() / 2))));
      sb.append("   ");
      sb.append("Maximum: ").append(Math.round(_totalTimes.get(_totalTimes.size() - 1)));
      sb.append("<br />\n");
      sb.append("Database Time in milliseconds:").append("<br />");
      sb.append("\t");
      sb.append("Minimum: ").append(Math.round((_dbTimes.get(0))));
      sb.append("   ");
      sb.append("Average: ").append(Math.round(_totalDBTime / _pagesServed));
      sb.append("   ");
      sb.append("Median: ").append(Math.round(_dbTimes.get(Math.round(_dbTimes.size() / 2))));
      sb.append("   ");
      sb.append("Maximum: ").append(Math.round(_dbTimes.get(_dbTimes.size() - 1)));
      sb.append("<br />\n");
      sb.append("Active Requests:\t").append(_activeRequests.size());
      sb.append("<br />\n");
      sb.append(getCacheInfos());
    } else {
      sb.append("No Requests Yet");
    }
    sb.append("<br />\n");
		// The security and file-cache lines are fixed text, matching the zero and -1 placeholders
		// in Report.
		sb.append("Security:<br />");
		sb.append("\t").append("Total Entries: ").append(0).append("   Maximum Entries Allowed: ").append(0);
    sb.append("<br />\n");
    sb.append("Caching Files:<br />");
    sb.append("\t").append("Caching file is disabled.");
    sb.append("<br />\n");

    return sb.toString();
  }
  
  
  /**
   * Splits milliseconds into days, hours, minutes, seconds and a remainder. For 90061001 ms: 90061
   * s, so 1 day, 25-24=1 hour, 61 s of the hour gives 1 minute, 1 second, and remainder 1, which
   * prints "1 Days 01:01:01.1". The millisecond field is not zero-padded, so 5 ms and 500 ms print
   * ".5" and ".500".
   */
  private String formatTime(long l) {

    final long elapsedSeconds = l / 1000;
    final long mills = l % 1000;
    final long days = (long) Math.floor(elapsedSeconds/3600/24);
    final long hours = (long) Math.floor(elapsedSeconds/3600) - 24*days; 
    final long minutes = (long) Math.floor((elapsedSeconds%3600)/60);
    final long seconds = (long) Math.floor(elapsedSeconds%60);
    String time = String.format("%d Days %02d:%02d:%02d.%d",
        days, hours,
        minutes, seconds, mills);

    return time;
  }
  

  /**
   * Created lazily on the first call. Every caller shown reaches the shared counters through this.
   */
  public static Statistics getInstance() {
    if (_statistics == null)
      _statistics = new Statistics();

    return _statistics;
  }

  /**
   * Prints the current epoch time in formatTime's layout every half second, 1000 times.
   */
  public static void main(String[] args) throws InterruptedException {
    Statistics s = new Statistics();
    for (int i = 0; i < 1000; i++) {
      System.out.println(s.formatTime(System.currentTimeMillis()));
      Thread.sleep(500);
    }
  }

  /**
   * Uses binary units and a strict greater-than, so exactly 1024 bytes prints "1024", while 1536
   * prints "1.5K". FORMATER keeps at most two decimals.
   */
  private static String formatBytes(double sent) {
    String ret = null;
    if(sent > PETA) {
      double temp = sent / PETA;
      ret = FORMATER.format(temp) + "P";
    } else if(sent > TERA) {
      double temp = sent / TERA;
      ret = FORMATER.format(temp) + "T";
    } else if(sent > GIGA) {
      double temp = sent / GIGA;
      ret = FORMATER.format(temp) + "G";
    } else if (sent > MEGA) {
      double temp = sent / MEGA;
      ret = FORMATER.format(temp) + "M";
    } else if(sent > KILO) {
      double temp = sent / KILO;
      ret = FORMATER.format(temp) + "K";
    }else {
      ret = FORMATER.format(sent);
    }
    return ret;
  }

  private final ArrayList<Request> _activeRequests = new ArrayList<Request>();
  private double _bytesSent = 0;
  private final ArrayList<Long> _dbTimes = new ArrayList<Long>();
  private final ArrayList<ErrorMessage> _errorMessages = new ArrayList<ErrorMessage>();
  private final ArrayList<String> _monitorInfo = new ArrayList<String>();
  /**
   * Kept as a double so the average division in toString is floating-point. Report truncates it to
   * a long.
   */
  private double _pagesServed = 0;
  private long _totalDBTime = 0L;
  private int _totalErrors = 0;
  private long _totalFiles = 0L;
  private long _totalProcessingTime = 0L;
  private final ArrayList<Long> _totalTimes = new ArrayList<Long>();
  /**
   * Set when the instance is built; uptime is measured from here.
   */
  private final long _uptimeMS = System.currentTimeMillis();
  private int ERROR_MAXENTRIES = 50;
  private int LOG_MAXENTRIES = 50;
  private static Statistics _statistics;
  private static final DecimalFormat FORMATER = new DecimalFormat("####.##");
  private static final double GIGA = Math.pow(2, 30);
  private static final double KILO = Math.pow(2, 10);
  private static final Log LOG = Log.get(Statistics.class);
  private static final double MEGA = Math.pow(2, 20);
  private static final double PETA = Math.pow(2, 50);
  private static final double TERA = Math.pow(2, 40);

  /**
   * Point-in-time copy of the counters, taken without locking. The two lists are copied, so the
   * servlet can iterate them while requests keep finishing.
   */
  public static class Report {

  	private final long activeRequests;
  	private final long bytesSent;
  	private final long cacheMaxEntries;
  	private final long cacheSize;
  	private final Timings dbTimes;
    private final List<ErrorMessage> errors;
    private final List<String> logs;
  	private final long pagesServed;
  	/**
  	 * Field initializers run before the constructor body, so uptime below is measured against this
  	 * same timestamp.
  	 */
  	private final long reportTime = System.currentTimeMillis();
  	private final long securityCacheMaxEntries;
  	private final long securityCacheSize;
  	private final long totalErrors;
  	private final long totalFiles;
  	private final Timings totalTimes;
  	private final long uptime;

  	Report(Statistics statistics) {
  		this.uptime = reportTime - statistics._uptimeMS;
  		this.pagesServed = (long) statistics._pagesServed;
  		this.bytesSent = (long) statistics._bytesSent;
  		this.totalErrors = (long) statistics._totalErrors;
  		this.totalFiles = statistics._totalFiles;
  		// Averages are taken over pagesServed, so with debugger mode off the sample lists are
  		// empty and only total and average are non-zero.
  		this.totalTimes = new Timings(statistics._totalTimes, statistics._totalProcessingTime, pagesServed);
  		this.dbTimes = new Timings(statistics._dbTimes, statistics._totalDBTime, pagesServed);
  		this.securityCacheSize = 0;
  		this.securityCacheMaxEntries = 0;
  		// -1 marks "no file cache", and the servlet then omits the cache properties. The security
  		// cache is reported as 0.
  		this.cacheSize = -1;
  		this.cacheMaxEntries = -1;
  		this.activeRequests = statistics._activeRequests.size();
  		this.errors = new ArrayList<ErrorMessage>(statistics.getErrors());
      this.logs = new ArrayList<String>(statistics.getMonitorInfo());
  	}

		public long getActiveRequests() {
			return activeRequests;
		}

		public long getBytesSent() {
			return bytesSent;
		}

		public long getCacheMaxEntries() {
			return cacheMaxEntries;
		}

		public long getCacheSize() {
			return cacheSize;
		}

		public Timings getDbTimes() {
			return dbTimes;
		}

		public List<ErrorMessage> getErrors() {
			return errors;
		}

    public List<String> getLogs() {
      return logs;
    }

		public long getPagesServed() {
			return pagesServed;
		}

		public long getReportTime() {
			return reportTime;
		}

		public long getSecurityCacheMaxEntries() {
			return securityCacheMaxEntries;
		}

		public long getSecurityCacheSize() {
			return securityCacheSize;
		}

		public long getTotalErrors() {
			return totalErrors;
		}

		public long getTotalFiles() {
			return totalFiles;
		}

		public Timings getTotalTimes() {
			return totalTimes;
		}

		public long getUptime() {
			return uptime;
		}

  }

  /**
   * Summary of one timing list. The list is copied before sorting, so the shared list in
   * Statistics is never reordered here.
   */
  public static class Timings {

  	private final BigDecimal average;
  	private final long maximum;
  	private final BigDecimal median;
  	private final long minimum;
  	private final long total;

  	Timings(List<Long> times, long totalTime, long count) {
  		List<Long> sorted = new ArrayList<Long>(times);
  		Collections.sort(sorted);
  		this.minimum = min(sorted);
  		this.average = avg(totalTime, count);
  		this.median = median(sorted);
  		this.maximum = max(sorted);
  		this.total = totalTime;
  	}

		public BigDecimal getAverage() {
			return average;
		}

		public long getMaximum() {
			return maximum;
		}

		public BigDecimal getMedian() {
			return median;
		}

		public long getMinimum() {
			return minimum;
		}

		public long getTotal() {
			return total;
		}

		private BigDecimal avg(long totalTime, long count) {
			return divide(totalTime, count);
		}

		/**
		 * A zero divisor yields 0 instead of throwing. The result keeps the dividend's scale of 0,
		 * so it is rounded half-up to a whole number, for example 7/2 gives 4.
		 */
		private BigDecimal divide(long number, long divisor) {
			if (divisor == 0) {
				return BigDecimal.ZERO;
			}
			BigDecimal total = new BigDecimal(number);
			BigDecimal size = new BigDecimal(divisor);
			return total.divide(size, RoundingMode.HALF_UP);
		}

		private long max(List<Long> sorted) {
			if (sorted.isEmpty()) {
				return 0L;
			}
			return sorted.get(sorted.size() - 1);
		}

		/**
		 * Even-sized lists average the two middle values: [10,20,25,40] gives (20+25)/2 = 22.5,
		 * which rounds to 23. Odd-sized lists take index (size-1)/2, so 5 samples use index 2.
		 */
		private BigDecimal median(List<Long> sorted) {
			if (sorted.isEmpty()) {
				return BigDecimal.ZERO;
			}
			final int size = sorted.size();
			boolean even = size % 2 == 0;

			if (even) {
				int midpoint = size / 2;
				long left = sorted.get(midpoint - 1);
				long right = sorted.get(midpoint);
				return divide(left + right, 2);
			}

			return new BigDecimal(sorted.get((size - 1) / 2));
		}

		private long min(List<Long> sorted) {
			if (sorted.isEmpty()) {
				return 0L;
			}
			return sorted.get(0);
		}

  }

}
