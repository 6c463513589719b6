/*
 * Holds the process-wide default sinks: a product sink that writes to System.err and a timing sink
 * that writes through a buffered stderr writer. Both sinks take their levels from the namespace
 * defaults, overridden by system properties that are read once at class initialisation.
 */
package oracle.dbtools.common.logging;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;

import oracle.dbtools.common.util.AtomicLoader;
import oracle.dbtools.common.util.Text;

public abstract class LogSinks
{
    public static LogSink stderr()
    {
        return STD_ERR_SINK.get();
    }

    public static AppendableLogSink timing()
    {
        return TIMING;
    }

    /*
     * Private
     */

    private LogSinks()
    {
    }

    /*
     * Static
     */

    private static final LogMessage.SinkContext _CONTEXT =
        LogMessage.sinkContext( LogNamespace.PRODUCT.level( System.getProperties() ) ).build();

    /**
     * Buffered output may hold timing output until the writer is flushed.
     */
    private static final Writer _STD_ERR = new BufferedWriter(new OutputStreamWriter(System.err, Text.defaultCharset()));

    /**
     * SystemLogSink.using runs only when the loader asks for it, with the shared product context.
     */
    private static final AtomicLoader<LogSink> STD_ERR_SINK =
        new AtomicLoader<>( () -> SystemLogSink.using( _CONTEXT, System.err ) );

    /**
     * The timing level comes from LogNamespace.TIMING, so the property
     * "oracle.dbtools.rest.timing.level" can override it at startup.
     */
    private static final AppendableLogSink TIMING =
        AppendableLogSink.using( _STD_ERR ).level( LogNamespace.TIMING.level( System.getProperties() ) ).build();
}
