package oracle.dbtools.http.errors;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.logging.JDKLogFormatter;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.http.entrypoint.RequestLogSink;
import oracle.dbtools.http.filters.FilterChainImpl;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.forwarding.TrailingSlashes;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.ServletResponseState;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Handler for errors which has various features. It will check for missing trailing slashes on errors
 */
@Priority(ring=0, value=2147483646)
@Provides
public class ErrorPageFilter extends HttpFilter
{
	/**
	 * Formatting of the log
	 */
	public static final JDKLogFormatter LOG_FORMATTER = 
			JDKLogFormatter.builder()
			.hideAll()
			.show(JDKLogFormatter.Field.HTTP, JDKLogFormatter.Field.TIMING)
			.build();

	/**
	 * Optional configured external error path
	 */
	private final Path externalErrorPath;

	private final ErrorResponseFormat responseFormat;
	private final ErrorLogger errorLogger;
		
	/**
	 * Date clock used for timing requests
	 */		
	private final Clock clock;
	
	private final TracingStatus tracingStatus;

	/**
	 * Filter to check for missing trailing slashes
	 */
	private final TrailingSlashes trailingSlashes;
	
	/**
	 * Constructor
	 * @param clock
	 * @param printDebugToScreen
	 * @param responseFormat
	 * @param externalErrorPath
	 */
	@Inject ErrorPageFilter( 	 
								LogPipe log, 
								Clock clock, 
								@Named("debug.printDebugToScreen") boolean printDebugToScreen, 
								@Named("error.responseFormat") ErrorResponseFormat responseFormat, 
								@Optional @Named("error.externalPath") String externalErrorPath,
								@Optional SystemState system,
								TrailingSlashes trailingSlashes)
	{
		errorLogger = new ErrorLogger(log);
		this.clock = clock;	
		this.responseFormat = responseFormat;
		this.tracingStatus = TracingStatus.of(printDebugToScreen);
		this.externalErrorPath = externalErrorPath == null || system == null ? 
				null : 
				system.fileSystem().getPath(externalErrorPath);
		this.trailingSlashes = trailingSlashes;
	}


	@Override
	protected void doFilter( 
			HttpServletRequest request, 
			HttpServletResponse response, 		
			FilterChain chain)
		throws IOException, ServletException
	{
		Services services = requestScope(request);
		// The chain is copied before it runs so the trailing slash check can replay dispatch from
		// the start after a failure.
		FilterChain beforeDispatch = ((FilterChainImpl) chain).duplicate();
		RequestLogSink requestLog = services.acquire(RequestLogSink.class);
		Log log = services.acquire(Log.class);
		ResponseFlusher flusher = new ResponseFlusher(log, request);

		// Get the tracing information for this request
		RequestTracingContext tracingContext = services.acquire(RequestTracingContext.class);
		ECID ecid = tracingContext.ecid();
		// Captured before the chain runs so the renderer can measure the request from this
		// instant.
		Instant now = clock.instant();
		try
		{
			// Get the underlying filters
			chain.doFilter(request, response);
			
			// The trace is taken after the chain completes so it includes everything logged during
			// dispatch.
			String trace = RequestLogSink.trace(requestLog);
			
			// A body is rendered here only when the response still needs one; otherwise the
			// buffered response is just flushed.
			if ((response instanceof ServletResponseState) && ((ServletResponseState)response).requiresResponseBody()) {				
				// The response requires a response body to be written to the output and it has not been written yet
				HasServletResponse renderer = 
					ResponseRenderer
					.builder(errorLogger.log(), now, ecid)
					.trace(trace)
					.format(responseFormat)
					.tracing(tracingStatus)
					.externalErrorsFolder(externalErrorPath)
					.build();
	
				renderer.service(request, response);
			} else {
				flusher.flushBuffer(response);
			}
		}
		catch (Throwable t) 
		{
			// A failure that a trailing slash change would fix becomes a 301 redirect instead of
			// the original error.
			Throwable t1 = checkForMissingTrailingSlash(request, beforeDispatch, t);
			// The trace is collected before this error is logged, so the error's own log entry is
			// not part of it.
			String trace = RequestLogSink.trace(requestLog);
			
			// Log error to log
			errorLogger.log(tracingContext, t1);
				
			HasServletResponse renderer = 
				ResponseRenderer
				.builder(errorLogger.log(), now, ecid)
				.trace(trace)
				.format(responseFormat)
				.tracing(tracingStatus)
				.externalErrorsFolder(externalErrorPath)
				.error(t1)
				.build();
	
			renderer.service(request, response);
		}
	}	
	
	/**
	 * Check whether the missing file can be forwarded to a file with the same name but with and added or removed trailing slash
	 * @param request
	 * @param chain
	 * @param t
	 */
	private Throwable checkForMissingTrailingSlash(HttpServletRequest request, FilterChain chain, Throwable t)
	{
		Throwable error = t;
		if (t instanceof ServletResponseException) {
			int status = ((ServletResponseException) t).statusCode();
			// A non-null location means the same resource exists with a slash added or removed.
			String location = trailingSlashes.checkForMissingTrailingSlash(request, chain, status);
			if (location != null) {
				error = new MovedPermanentlyException(location);
			}
		}
		return error;
	}
}
