/*
 * Outermost handler for each web request. service records the start time and builds an
 * EntryPointContext with the request's ECID, log level, tracing context and locale preference,
 * then times the whole request. It sets a default character encoding and parses and validates the
 * request URI. It then normalizes the request and response, attaches the application scope and
 * hands both to the scoped EntryPoint. Any Throwable from that path is logged and rendered as an
 * error response in the configured format, written to the raw request and response.
 */
package oracle.dbtools.http.entrypoint;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.logging.Level;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoints;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.entrypoint.WebApplicationRequestDispatcher;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ErrorLogger;
import oracle.dbtools.http.errors.ErrorResponseFormat;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.http.errors.ResponseRenderer;
import oracle.dbtools.http.errors.TracingStatus;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.NormalizedHttpServletRequest;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.LocalePreference;

/**
 * Application entry point.
 */
@Provides
public class EntryPointServlet implements WebApplicationRequestDispatcher {
	private final Clock clock;
	private final ECIDs ecids;
	private final ErrorResponseFormat errorResponseFormat;
	private final Path externalErrorPath;
	private final Level level;
	private final LocalePreferences localePreferences;

	private final LogPipe log;
	private final LogSink sink;
	private final ExecutionTimers timers;
	private final TracingStatus tracingStatus;
	private final RequestURIValidator uriValidator;

	@Inject
	EntryPointServlet(LogPipe log, LogSink sink, Level level, Clock clock, ExecutionTimers timers, ECIDs ecids,
			LocalePreferences localePreferences, @Named("debug.printDebugToScreen") boolean printDebugToScreen,
			@Named("error.responseFormat") ErrorResponseFormat errorResponseFormat,
			@Optional @Named("error.externalPath") String externalErrorPath, @Optional SystemState system) {
		this.log = log;
		this.sink = sink;
		this.level = level;
		this.clock = clock;
		this.timers = timers;
		this.ecids = ecids;
		this.localePreferences = localePreferences;
		// The debug-to-screen flag becomes the tracing status, which drives both the per-request
		// log level and error rendering.
		this.tracingStatus = TracingStatus.of(printDebugToScreen);
		this.errorResponseFormat = errorResponseFormat;

		// The external error folder is set only when both error.externalPath and a SystemState are
		// supplied. The path is resolved on that system's file system.
		if (externalErrorPath == null || system == null) {
			this.externalErrorPath = null;
		} else {
			final FileSystem fs = system.fileSystem();
			this.externalErrorPath = fs.getPath(externalErrorPath);
		}

		this.uriValidator = new RequestURIValidator();
	}

	@Override
	public void service(ServletConfig servletConfig, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		final Instant requestStartTimestamp = clock.instant();
		// The context is built before either try so the timer can be started from it and the catch
		// can use its tracing context and ECID.
		final EntryPointContext context = entryPointContext(servletConfig, request);

		final ExecutionTiming timer = context.timers().timer(TimingPoints.request(request)).start();
		try {
			// set a default encoding if the servlet implementation didn't already
			if (request.getCharacterEncoding() == null) {
				// Only filled in when the container left it null; an encoding already set is kept.
				// Under the servlet rules it has to be set before parameters or the body are read.
				request.setCharacterEncoding(Text.defaultEncoding());
			}

			try {
				// extract URL from servlet request path as dbtools URL input processing
				UriRequest uri = UriRequest.uriRequest(request);

				// The parsed UriRequest is stored on the raw request before validation, so the
				// attribute is present even when validation throws.
				request.setAttribute(UriRequest.URI_REQUEST_ATTRIBUTE, uri); // Transformed URI
				
				uriValidator.validate(uri.uri());

				final HttpServletRequest normalizedRequest = new NormalizedHttpServletRequest(request);
				final Services applicationScope = applicationScope(servletConfig);
				final ServletRequests requests = ServletRequests.getInstance();
				
				// withServicesScope carries the application scope, and EntryPoint later reads it
				// back through requests.services.
				final HttpServletRequest withServicesScope = requests.services(normalizedRequest, applicationScope);
				final HttpServletResponse normalizedResponse = normalize(applicationScope, withServicesScope, response);

				final EntryPoint entryPoint = applicationScope.acquire(EntryPoint.class);
				entryPoint.service(context, withServicesScope, normalizedResponse);
			} catch (Throwable e) {
				// An IllegalURIException is replaced by a BadRequestException with a "url" reason
				// before logging, so it is logged and rendered as a bad request. Other throwables
				// pass through unchanged.
				if (e instanceof URIs.IllegalURIException) {
					e = new BadRequestException(e,
							Reason.reason("url", new TranslatableMessage(HttpMessages.class, "IllegalCharacters", "", new Object[0])));
				}

				final ErrorLogger errors = new ErrorLogger(log);
				errors.log(context.tracingContext(), e);

				// The renderer writes to the original request and response, not the normalized
				// wrappers. It uses the recorded start time and the context's ECID.
				final HasServletResponse renderer = ResponseRenderer.builder(log, requestStartTimestamp,
						context.tracingContext().ecid()).format(errorResponseFormat).tracing(tracingStatus)
								.externalErrorsFolder(externalErrorPath).error(e).build();

				renderer.service(request, response);
			}
		} finally {
			// The request timer stops on every path, including after an error response has been
			// rendered.
			timer.stop();
		}
	}

	private Services applicationScope(ServletConfig servletConfig) {
		final ServletContext servletContext = servletConfig.getServletContext();
		// The ApplicationContext must already be stored in the servlet context under
		// APPLICATION_CONTEXT. A missing context, or one without services, gives
		// IllegalStateException.
		final ApplicationContext app = (ApplicationContext) servletContext
				.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
		if (app == null)
			throw new IllegalStateException();

		final Services applicationScope = app.services();
		if (applicationScope == null)
			throw new IllegalStateException();

		return applicationScope;
	}

	private EntryPointContext entryPointContext(ServletConfig servletConfig, HttpServletRequest request) {
		// An ECID that ecids.external finds on the request is reused; otherwise a random one is
		// made. Either way it is stored as a request attribute.
		final java.util.Optional<ECID> existingEcid = ecids.external(request);
		ECID ecid = existingEcid.isPresent() ? existingEcid.get() : ECID.random();
		request.setAttribute("oracle.dbtools.http.ecid", ecid);
				
		// A configured level coarser than FINE is replaced per request. With INFO (800 > 500) the
		// request logs at FINE when tracing is enabled and at OFF otherwise. FINE, FINER or ALL
		// stay as configured.
		final Level level = this.level.intValue() > Level.FINE.intValue()
				? tracingStatus == TracingStatus.ENABLED ? Level.FINE : Level.OFF : this.level;

		final RequestTracingContext tracingContext = RequestTracingContext.from(request, ecid);
		final RequestLogSink requestLogSink = new RequestLogSink(request, ecid, level, sink);
		final LocalePreference localePreference = localePreferences.preference(request);

		final EntryPointContext entryPointContext = new EntryPointContext(clock, servletConfig, localePreference,
				timers, tracingContext, requestLogSink);

		return entryPointContext;
	}

	private HttpServletResponse normalize(Services applicationScope, HttpServletRequest request,
			HttpServletResponse response) {
		final HttpResponses responses = applicationScope.acquire(HttpResponses.class);

		final HttpServletResponse normalized = responses.normalize(request, response);
		return normalized;
	}
}
