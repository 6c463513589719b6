package oracle.dbtools.entrypoint;

import java.time.Clock;
import java.util.logging.Level;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogNamespace;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.logging.SystemLogSink;
import oracle.dbtools.common.timing.TimingLevel;

/**
 * Defines a line-oriented log sink for use with command line entry points.
 *
 */
public class EntryPointSink extends LogMessage.SinkBase<EntryPointSink> implements LogSink
{
private final LogMessage.Sink target;

@Override
public Services.Builder inject(Services.Builder scope)
{
  // The level put into the scope is the one chosen when the sink was created, which may have been
  // lowered by a flag.
  return scope.set(LogSink.class, this).set(LogMessage.Sink.class, this).set(Level.class, context.level());
}

@Override
public boolean isLoggable(Level level)
{
  return target.isLoggable(level);
}

@Override
protected EntryPointSink record(LogMessage.Builder prepared)
{
  target.log(prepared);
  return this;
}

/**
 * Create a new log sink for use with a command line entry point.
 *
 * <p>The created sink records and outputs messages that are at or above the
 * {@link LogNamespace#PRODUCT product} log level.  If any command line
 * argument is an explicit debug request, i.e. {@value #VERBOSE_FLAG} or
 * {@value #DEBUG_FLAG}, or is a timing request, i.e. {@value #TIMING_FLAG},
 * then the threshold is changed to show additional diagnostic messages.</p>
 *
 * <p>The formatted messages are placed on the system error stream.</p>
 *
 * @param system the system state
 *
 * @return the log sink
 */
public static EntryPointSink using(SystemState system)
{
  final LogMessage.SinkContext context = context(system);
  // Messages go to the error stream of the supplied system state, not straight to the JVM stream,
  // so tests can capture them.
  final SystemLogSink sink = SystemLogSink.using(context, system.err());
  return new EntryPointSink(context, sink);
}

// Get sink context for a sink using the specified system state.
private static final LogMessage.SinkContext context(SystemState system)
{
  final Level level = logLevel(system);
  final Clock clock = system.clock();
  return LogMessage.sinkContext(level, clock);
}

// The debug flag.
private static final String DEBUG_FLAG = "--debug";

// The timing flag.
private static final String TIMING_FLAG = "--timing";

// The verbose flag.
private static final String VERBOSE_FLAG = "--verbose";

// Get the log level to use for a sink using the specified system state.
private static Level logLevel(SystemState system)
{
  final Level level = LogNamespace.PRODUCT.level(system.getProperties());
  // Arguments are only scanned when the configured level is coarser than FINE. An explicit FINE or
  // finer property always wins over the flags.
  if (level.intValue() > Level.FINE.intValue()) {
    // The first matching flag decides the level, so "--timing --debug" yields the timing level,
    // not FINE.
    for (String arg : system.args()) {
      // The verbose flag is matched ignoring case, but the debug flag must match exactly, so
      // "--DEBUG" does not raise the level.
      if (VERBOSE_FLAG.equalsIgnoreCase(arg) || DEBUG_FLAG.equals(arg)) {
        return Level.FINE;
      }
      else if (TIMING_FLAG.equalsIgnoreCase(arg)) {
        return TimingLevel.TIMING;
      }
    }
  }
  return level;
}

// Create a new sink using the specified sink context and target.
private EntryPointSink(LogMessage.SinkContext context, LogMessage.Sink target)
{
  super(context);
  this.target = target;
}

}
