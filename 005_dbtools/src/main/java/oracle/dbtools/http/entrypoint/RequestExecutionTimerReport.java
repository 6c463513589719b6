/*
 * Timing report that passes each start to a delegate report and wraps the returned event. The
 * wrapper forwards start, stop and timingPoint unchanged, so the timings are the delegate's.
 * EntryPointContext places it around a LogTimerReport writing to the request's log sink.
 */
package oracle.dbtools.http.entrypoint;

import java.time.Duration;
import java.time.Instant;

import oracle.dbtools.common.timing.ExecutionTimerReport;
import oracle.dbtools.common.timing.ExecutionTimingEvent;
import oracle.dbtools.common.timing.TimingPoint;

/**
 * A timing report implementation that wraps the timing events of a delegate report.
 */
public class RequestExecutionTimerReport implements ExecutionTimerReport {
	private final ExecutionTimerReport delegate;

	RequestExecutionTimerReport(ExecutionTimerReport delegate) {
		this.delegate = delegate;
	}

	@Override
	public ExecutionTimingEvent start(TimingPoint timingPoint) {
		final ExecutionTimingEvent delegate = this.delegate.start(timingPoint);
		return new RequestExecutionTimingEvent(delegate);
	}

	/**
	 * Nothing is cached here, so stop() returns whatever duration the delegate event measures.
	 */
	private static final class RequestExecutionTimingEvent implements ExecutionTimingEvent {
		private final ExecutionTimingEvent delegate;

		public RequestExecutionTimingEvent(ExecutionTimingEvent delegate) {
			this.delegate = delegate;
		}

		@Override
		public Instant start() {
			return delegate.start();
		}

		@Override
		public Duration stop() {
			return delegate.stop();
		}

		@Override
		public TimingPoint timingPoint() {
			return delegate.timingPoint();
		}
	}
}
