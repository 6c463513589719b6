package oracle.dbtools.common.concurrent;

import oracle.dbtools.common.util.Selector;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The state of one {@link RetryStrategy#execute(java.util.concurrent.Callable)} run: counts the
 * attempts, remembers the last error and waits between attempts. The wait doubles with each retry,
 * up to the maximum interval, half of it fixed and half random.
 */
final class RetryContext {

	RetryContext(final Log log, final int retryCount, final long backOffInterval, final long maximumInterval,
			final RetryStrategy.RandomNumberGenerator jitterSource, final Selector<Throwable> retryableExceptions) {
		this.log = log;
		this.retryCount = retryCount;
		this.backOffInterval = backOffInterval;
		this.maximumInterval = maximumInterval;
		this.jitterSource = jitterSource;
		this.retryableExceptions = retryableExceptions;
	}

	/**
	 * Starts an attempt, first waiting if this is a retry.
	 */
	void attempt() throws InterruptedException {
		// The first attempt never waits; attempt n waits as retry n - 1.
		++attempts;
		if (attempts > 1) {
			final long delay = delay(attempts - 1);
			if (delay > 0) {
				log.fine("Retry " + (attempts - 1) + " of " + retryCount + " in " + delay + "ms");
				Thread.sleep(delay);
			}
		}
	}

	void succeeded() {
		if (attempts > 1) {
			log.fine("Succeeded after " + attempts + " attempts");
		}
	}

	/**
	 * Records the error; true when it must be raised at once because it is not retryable.
	 */
	boolean errorRaised(final Exception error) {
		this.lastError = error;
		// A selector answer of null counts as not retryable, so the error is raised at once.
		return !Boolean.TRUE.equals(retryableExceptions.apply(error));
	}

	/**
	 * True when another attempt may be made.
	 */
	boolean retry() {
		// With a retryCount of 3, attempts 1 to 3 may each be followed by another, so at most 4
		// attempts run.
		return attempts <= retryCount;
	}

	Exception lastError() {
		return lastError;
	}

	private long delay(final int retry) {
		// A backoff interval of zero or less turns off all waiting.
		if (backOffInterval <= 0) {
			return 0;
		}
		long cap = backOffInterval;
		// The doubling stops once the cap reaches the maximum, so it goes at most one step past it
		// before the min below.
		for (int i = 1; i < retry && cap < maximumInterval; ++i) {
			cap *= 2;
		}
		// Example with backoff 100 and maximum 1000: retry 1 waits 50 plus up to 50 random, retry
		// 3 waits 200 plus random, and retry 5 caps at 1000, so 500 plus random. A maximum below
		// the backoff leaves the cap at the backoff.
		cap = Math.min(cap, Math.max(maximumInterval, backOffInterval));
		final long half = cap / 2;
		return half + (cap - half > 0 ? jitterSource.next(cap - half) : 0);
	}

	private final Log log;
	private final int retryCount;
	private final long backOffInterval;
	private final long maximumInterval;
	private final RetryStrategy.RandomNumberGenerator jitterSource;
	private final Selector<Throwable> retryableExceptions;
	private int attempts;
	private Exception lastError;
}
