/*
 * Chooses where log messages go for a given error stream, then forwards context, level checks and
 * logging to that choice. When SystemStreams.isSystem reports err as a standard stream, messages
 * go to the JDK loggers instead of being appended to err.
 */
package oracle.dbtools.common.logging;

import java.util.logging.Level;

public final class SystemLogSink implements LogSink
{

  @Override
  public LogMessage.SinkContext context()
  {
    return delegate.context();
  }

  @Override
  public boolean isLoggable(Level level)
  {
    return delegate.isLoggable(level);
  }

  @Override
  public SystemLogSink log(LogMessage.Builder message)
  {
    delegate.log(message);
    return this;
  }

  public static SystemLogSink using(LogMessage.SinkContext context, Appendable err)
  {
    return new SystemLogSink(context, err);
  }

  private final LogSink delegate;

  private SystemLogSink(LogMessage.SinkContext context, Appendable err)
  {
    LogSink sink = AppendableLogSink.//
      using(err). //
      sinkContext(context). //
      build();

    boolean isSystem = SystemStreams.isSystem(err);
    // The appendable sink built above is then dropped, so only one target receives messages.
    if (isSystem) 
      sink = JDKLogSink.using(context, LogNamespace.PRODUCT.logger(), LogNamespace.TIMING.logger());

    delegate = sink;
  }
}
