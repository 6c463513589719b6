/*
 * Holds the per-request values built by EntryPointServlet and publishes them into a request's
 * Services builder. The constructor puts a LogTimerReport over the request log sink, wraps it in a
 * RequestExecutionTimerReport and derives request timers from the shared ones using that report.
 * inject registers the sink, tracing context, timer report, request timers and locale objects.
 * timers() hands out the derived request timers, not the shared ones.
 */
package oracle.dbtools.http.entrypoint;

import java.time.Clock;
import java.util.Locale;

import javax.servlet.ServletConfig;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.timing.ExecutionTimerReport;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.LogTimerReport;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.plugin.api.i18n.LocalePreference;

/**
 * Request state information needed for all application requests.
 */
class EntryPointContext {
	private final Clock clock;
	private final LocalePreference localePreference;
	private final RequestLogSink requestLogSink;
	private final RequestExecutionTimerReport requestTimerReport;
	private final ExecutionTimers requestTimers;
	private final ServletConfig servletConfig;

	/**
	 * The shared timers serve only as the base that requestTimers is built from.
	 */
	private final ExecutionTimers timers;
	private final RequestTracingContext tracingContext;

	EntryPointContext(Clock clock, ServletConfig servletConfig, LocalePreference localePreference,
			ExecutionTimers timers, RequestTracingContext tracingContext, RequestLogSink requestLogSink) {
		this.clock = clock;
		this.timers = timers;
		this.servletConfig = servletConfig;
		this.localePreference = localePreference;
		this.tracingContext = tracingContext;

		this.requestLogSink = requestLogSink;

		final ExecutionTimerReport delegate = new LogTimerReport(clock, requestLogSink);
		final RequestExecutionTimerReport requestTimerReport = new RequestExecutionTimerReport(delegate);
		this.requestTimerReport = requestTimerReport;
		
		final ExecutionTimers requestTimers = timers.modify().report(requestTimerReport).build();
		this.requestTimers = requestTimers;
	}

	Services.Builder inject(Services.Builder scope) {
		// The same sink is bound under both LogSink and RequestLogSink, so a lookup by either type
		// gets this request's sink.
		scope.set(LogSink.class, requestLogSink);
		scope.set(RequestLogSink.class, requestLogSink);
		scope.set(RequestTracingContext.class, tracingContext);
		scope.set(ExecutionTimerReport.class, requestTimerReport);
		scope.set(ExecutionTimers.class, requestTimers);

		// register request-dependent locale objects

		final Locale preferred = localePreference.firstPreference();
		scope.set(Locale.class, preferred);
		scope.set(LocalePreference.class, localePreference);

		return scope;
	}

	ServletConfig servletConfig() {
		return servletConfig;
	}

	ExecutionTimers timers() {
		return requestTimers;
	}

	RequestTracingContext tracingContext() {
		return tracingContext;
	}
}
