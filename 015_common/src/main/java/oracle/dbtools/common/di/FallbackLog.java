/*
 * Supplies one shared log, a LogPipe over the default clock that writes to a standard-error sink,
 * built once at class initialization.
 */
package oracle.dbtools.common.di;

import java.time.Clock;

import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.logging.LogSinks;
import oracle.dbtools.common.timing.Clocks;
import oracle.dbtools.plugin.api.logging.Log;

public class FallbackLog {
  public static Log log() {
    return FALLBACK_LOG;
  }

  public static LogSink sink() {
    return _FALLBACK_SINK;
  }

  private static final Clock _FALLBACK_CLOCK = Clocks.defaultClock();
  private static final LogSink _FALLBACK_SINK = LogSinks.stderr();
  /**
   * Declared after the clock and sink so both are set when this initializer runs.
   */
  private static final Log FALLBACK_LOG = new LogPipe(_FALLBACK_CLOCK, _FALLBACK_SINK);
}
