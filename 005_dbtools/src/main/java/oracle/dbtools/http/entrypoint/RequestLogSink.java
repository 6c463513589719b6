package oracle.dbtools.http.entrypoint;

import java.io.IOException;
import java.util.Deque;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MaxSizeArrayDeque;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.http.errors.ErrorPageFilter;

/**
 * Log sink which collects the most recent logs for the request.
 */
@SuppressWarnings("rawtypes")
public class RequestLogSink extends LogMessage.SinkBase<RequestLogSink> implements LogSink
{
	/**
	 * The logs for the request.
	 */
	private final Deque<LogMessage> logs;
	
	/**
	 * The underlying sink
	 */
	private final LogSink sink;
	
	/**
	 * Constructor
	 * @param req
	 * @param ecid
	 * @param min
	 * @param sink
	 */
	RequestLogSink(HttpServletRequest req, ECID ecid, Level min, LogSink sink) {
		super(LogMessage.sinkContext(min).ecid(()->ecid).build());
		this.sink=sink;
		// The deque holds at most 64 messages, so older entries are dropped once a request logs
		// more than that.
		logs = new MaxSizeArrayDeque<>(64);
	}
	
	public ECID ecid() {
		return super.context.ecid();
	}

	@Override
	public boolean isLoggable(Level level) {
		// Loggable if either the underlying sink or this sink's own minimum level accepts it, so
		// messages below the underlying sink's level are still captured for the request trace.
		return sink.isLoggable(level) || super.isLoggable(level);
	}
	
	@Override
	public RequestLogSink record(LogMessage.Builder lr)
	{		
		// Every record is kept here regardless of level; only forwarding to the underlying sink is
		// filtered by level.
		logs.push(lr.build());
		if (sink.isLoggable(lr.level())) {
			sink.log(lr);
		}
		return this;
	}

	/**
	 * Get the logs for the request
	 * @return the logs for the request
	 */
	public Iterable<LogMessage> logs() {
		// Entries are pushed to the head, so reversing yields them oldest first.
		return Iterables.reverse(logs);
	}
	
	/**
	 * Get the messages at or above the specified level from logs
	 * @param level
	 * @return
	 */
	public Iterable<LogMessage> logs(Level level)
	{
		return Iterables.select(logs(), new Selector<LogMessage>()
		{
			@Override
			public Boolean apply(LogMessage lr)
			{
				// Compares numeric level values, so FINE (500) passes FINE, INFO and SEVERE but
				// not FINER (400).
				return lr.level().intValue() >= level.intValue();
			}});
	}

	public static String trace(RequestLogSink requestLog)
			throws IOException
	{
		// Only messages at FINE or above appear in the trace, formatted with the HTTP and timing
		// fields.
		Iterable<LogMessage> logs = requestLog.logs(Level.FINE);		
		StringBuilder b = new StringBuilder();
		for (LogMessage lr : logs) {
			b.append(ErrorPageFilter.LOG_FORMATTER.format(lr));
		}
		return b.toString();
	}
}
