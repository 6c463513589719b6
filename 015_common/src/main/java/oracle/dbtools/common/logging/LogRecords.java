/*
 * Builds java.util.logging LogRecords under a fixed logger name with empty source class and method
 * names.
 */
package oracle.dbtools.common.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogRecords
{
    // @formatter:off

    /**
    * Creates a LogRecord under the default logger name.
    *
    */
    public final LogRecord log(final Level level, final String msg)
    {
        final LogRecord lr = new LogRecord( level, msg );

        lr.setLoggerName( DEFAULT_LOG_NAME );
        lr.setSourceClassName( "" );
        lr.setSourceMethodName( "" );

        return lr;
    }

    // @formatter:on

    public static final String DEFAULT_LOG_NAME = "oracle.dbtools";
}
