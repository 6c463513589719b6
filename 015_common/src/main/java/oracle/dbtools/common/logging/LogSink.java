package oracle.dbtools.common.logging;

import java.util.logging.LogRecord;

import oracle.dbtools.common.di.Services;

/**
 * A log message sink that also accepts JUL {@link LogRecord records}.
 *
 */
public interface LogSink
    extends LogMessage.Sink
{
    /**
     * Delegates to {@link #log(LogMessage.Builder)}.
     * <p>
     * This implementation converts the incoming <tt>lr</tt>
     * to a {@link LogMessage.Builder} instance and invokes
     * {@link #log(LogMessage.Builder)} to record it.
     *
     * @param lr             The log record to convert.
     */
    default public void log(final LogRecord lr)
    {
        // Goes through the same level check and context filling as a LogMessage builder, since
        // this calls the Sink's log method.
        log(LogMessage.from(lr));
    }


    /**
     * Registers this sink in the scope.
     */
    default Services.Builder inject(final Services.Builder scope)
    {
        return scope.set(LogSink.class, this).set(LogMessage.Sink.class, this);
    }
}
