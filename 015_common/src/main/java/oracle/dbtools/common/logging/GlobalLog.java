package oracle.dbtools.common.logging;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * <p>
 * This is a convenience class for access to the global {@link Log} from anywhere.
 * 
 * <p>
 * {@link #getInstance} delegates to {@link FallbackLog} to find the global {@link Log}
 * implementation.
 */
public abstract class GlobalLog  {

  /**
   * @return the global {@link Log} as supplied by {@link FallbackLog}
   */
  public static Log getInstance() {
    // Every call goes to FallbackLog, so the result follows whatever log it currently supplies.
    return FallbackLog.log();
  }
  
  // Do not instantiate.
  private GlobalLog() {
  }
}
