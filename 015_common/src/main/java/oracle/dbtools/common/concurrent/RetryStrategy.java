/*
 * Runs a Callable under a retry policy. A Builder collects the retry count, back-off and maximum
 * intervals in milliseconds, a jitter source, a selector of retryable exceptions and a log, and
 * build() freezes them into an immutable strategy; modify() copies them into a new Builder. Each
 * execute() call starts a fresh RetryContext from those settings, so repeated calls share no
 * per-run state.
 */
package oracle.dbtools.common.concurrent;

import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.logging.GlobalLog;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

public final class RetryStrategy {
  /**
   * Default selector: every Throwable counts as retryable.
   */
  public static class AllExceptionsAreRetryable implements Selector<Throwable> {
    @Override
    public Boolean apply(Throwable x) {
      return true;
    }
  }

  /**
   * The built-in implementation returns a value in [0, bound) and rejects bounds of zero or less.
   */
  public interface RandomNumberGenerator {
    long next(long bound);
  }

  public static final class Builder {
    private Builder() {}

    /**
     * Copies every setting, including the derived maximum interval, so a copied positive maximum
     * is kept even if the back-off is changed afterwards.
     */
    public Builder(RetryStrategy existing) {
      this();
      this.backOffInterval = existing.backOffInterval;
      this.jitterSource = existing.jitterSource;
      this.maximumInterval = existing.maximumInterval;
      this.retryableExceptions = existing.retryableExceptions;
      this.retryCount = existing.retryCount;
      this.log = existing.log;
    }

    public Builder backOffInterval(TimeDuration backOffInterval) {
      this.backOffInterval = toMilliseconds(backOffInterval);
      return this;
    }

    public RetryStrategy build() {
      long maximumInterval;
      // A maximum of zero or less, including the -1 default, becomes ten times the back-off: a 250
      // ms back-off gives 2500 ms.
      if (this.maximumInterval <= 0) {
        maximumInterval = 10L * backOffInterval;
      } else {
        maximumInterval = this.maximumInterval;
      }

      return new RetryStrategy(this.log, this.retryCount, this.backOffInterval,
          maximumInterval, this.jitterSource, this.retryableExceptions);
    }

    public Builder jitterSource(RandomNumberGenerator jitterSource) {
      this.jitterSource = jitterSource;
      return this;
    }

    public Builder log(Log log) {
      this.log = log;
      return this;
    }

    public Builder maximumInterval(TimeDuration maximumInterval) {
      TimeDuration duration = maximumInterval;
      this.maximumInterval = toMilliseconds(duration);
      return this;
    }

    public Builder retryableExceptions(Selector<Throwable> retryableExceptions) {
      this.retryableExceptions = retryableExceptions;
      return this;
    }

    public Builder retryCount(int retryCount) {
      this.retryCount = retryCount;
      return this;
    }

    /**
     * TimeUnit.convert truncates toward zero and saturates at the long limits, so 1500
     * microseconds becomes 1 ms.
     */
    long toMilliseconds(TimeDuration duration) {
      return TimeUnit.MILLISECONDS.convert(duration.duration(), duration.unit());
    }

    private long backOffInterval = DEFAULT_BACK_OFF_INTERVAL;
    private RandomNumberGenerator jitterSource = new SecureRandomGenerator();
    private Log log = DEFAULT_LOG;
    /**
     * -1 marks the maximum as unset so build() derives it.
     */
    private long maximumInterval = -1;
    private Selector<Throwable> retryableExceptions = DEFAULT_EXCEPTION_SELECTOR;
    private int retryCount = DEFAULT_RETRY_COUNT;
  }

  private static final class SecureRandomGenerator implements RandomNumberGenerator {
    @Override
    public long next(long n) {
      long bits, val;
      // Builds a 64-bit value from eight secure random bytes, most significant first, then reduces
      // it modulo n.
      if (n > 0) {
        byte[] byteArray = new byte[8];
        do {
          rng.nextBytes(byteArray);
          bits = 0;
          for (int offset = 0; offset < byteArray.length; offset++) {
            bits = (bits << 8) | ((long) byteArray[offset] & 0xFFL);
          }
          // Clearing the sign bit keeps bits in [0, 2^63).
          bits = bits & 0x7FFFFFFFFFFFFFFFL;
          val = bits % n;
        } while (bits - val + (n - 1) < 0);
        return val;
      }
      // An n of zero or less is rejected.
      throw new IllegalArgumentException();
    }

    public SecureRandomGenerator() {}

    private final SecureRandom rng = new SecureRandom();
  }

  /**
   * Snapshots this strategy's settings into a new RetryContext; execute calls it once per run.
   */
  RetryContext start() {
    return new RetryContext(this.log, this.retryCount, this.backOffInterval, this.maximumInterval,
        this.jitterSource, this.retryableExceptions);
  }

  /**
   * Each pass marks an attempt, calls the task and, on success, tells the context before
   * returning. An Exception is recorded and the context's last error is thrown when errorRaised
   * returns true or retry() returns false; otherwise the loop tries again. Throwables that are not
   * Exceptions propagate directly.
   */
  public <V> V execute(Callable<V> task) throws Exception {
    RetryContext retries = start();
    while (true) {

      retries.attempt();

      Exception error = null;
      try {
        V computed = task.call();
        retries.succeeded();
        return computed;
      } catch (Exception e) {
        error = e;
      }

      if (retries.errorRaised(error) || !retries.retry()) {
        throw retries.lastError();
      }
    }
  }

  public Builder modify() {
    return new Builder(this);
  }

  public static final Builder builder() {
    return new Builder();
  }

  private RetryStrategy(Log log, int retryCount, long backOffInterval, long maximumInterval,
      RandomNumberGenerator jitterSource, Selector<Throwable> retryableExceptions) {
    this.log = log;
    this.retryCount = retryCount;
    this.backOffInterval = backOffInterval;
    this.maximumInterval = maximumInterval;
    this.jitterSource = jitterSource;
    this.retryableExceptions = retryableExceptions;
  }

  private final long backOffInterval;
  private final RandomNumberGenerator jitterSource;
  private final Log log;
  private final long maximumInterval;
  private final int retryCount;
  private final Selector<Throwable> retryableExceptions;

  private static final Selector<Throwable> DEFAULT_EXCEPTION_SELECTOR =
      new AllExceptionsAreRetryable();
  private static final Log DEFAULT_LOG = GlobalLog.getInstance();
  /**
   * Defaults: zero back-off and zero retries.
   */
  private static final long DEFAULT_BACK_OFF_INTERVAL = 0L;
  private static final int DEFAULT_RETRY_COUNT = 0;
}
