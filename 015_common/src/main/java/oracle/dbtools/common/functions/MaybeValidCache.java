package oracle.dbtools.common.functions;

import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;

import java.time.Clock;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import oracle.dbtools.common.timing.Clocks;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * Caches loaded values per key. NOT_PRESENT results are never stored, and INVALID ones are
 * reloaded when their retry interval allows.
 */
public class MaybeValidCache<K, V> implements AutoCloseable {
	private final Cache<K, MaybeValid<V>> cache;
	private final transient Clock clock;
	private final Set<Class<?>> notPresentErrorTypes;
	private final TimeDuration retryInterval;

	private MaybeValidCache(final Clock clock, final TimeDuration retryInterval,
			final Set<Class<?>> notPresentErrorTypes, RemovalListener<?, ?> onRemoval) {
		super();
		this.clock = clock;
		this.retryInterval = retryInterval;
		// Copies the builder's set so later changes to the builder do not reach this cache.
		this.notPresentErrorTypes = new LinkedHashSet<Class<?>>(notPresentErrorTypes);
		// The ticker lets expiry timing follow the injected clock, which keeps tests
		// deterministic.
		this.cache = CacheBuilder.newBuilder().ticker(new TimingClockTicker(clock))
				.removalListener(new RemovalListenerAdaptor<K, V>(onRemoval)).build();
	}

	public Map<K, MaybeValid<V>> asMap() {
		return Collections.unmodifiableMap(cache.asMap());
	}

	/**
	 * Get a set of the objects cached.
	 * 
	 * @return The entries if the cache.
	 */
	public Set<Map.Entry<K, MaybeValid<V>>> cached() {
		// Copies the entries, so later cache changes do not show through the returned set.
		final Set<Map.Entry<K, MaybeValid<V>>> snapshot = new LinkedHashSet<Map.Entry<K, MaybeValid<V>>>(
				cache.asMap().entrySet());
		return snapshot;
	}

	@Override
	public void close() {
		// cleanUp() runs pending maintenance now, so removal listeners fire before close()
		// returns.
		cache.invalidateAll();
		cache.cleanUp();
	}

	/**
	 * Get the value associated with the given key, loading it if not already there.
	 * 
	 * @param key    The key of the object being requested.
	 * @param loader The loader that will fetch the object when it first appears or
	 *               if it must be refreshed.
	 * @return The value of the object that, if resolved successfully, is
	 *         {@link Validity#VALID}, if loading failed is
	 *         {@link Validity#INVALID}, otherwise it is
	 *         {@link Validity#NOT_PRESENT}, meaning the there is no object
	 *         associated with this key.
	 */
	public MaybeValid<V> get(final K key, final Callable<V> loader) {
		return get(key, loader, 0);
	}

	private static final int MAX_RETRIES = 3;

	/**
	 * Bounds reloading to MAX_RETRIES extra attempts; the last INVALID value is returned, not
	 * thrown.
	 */
	private MaybeValid<V> get(final K key, final Callable<V> loader, final int retryCounter) {

		Objects.requireNonNull(key);
		try {
			/* get the value from the cache */
			final MaybeValidImpl<V> value = (MaybeValidImpl) cache.get(key, new MaybeValidCacheLoader(loader));
			/* retry the load if the value is invalid */
			switch (value.validity()) {
			case VALID:
				return value;
			case INVALID:
				// Dropping the key first is what makes the recursive get() load again instead of
				// returning the cached failure.
				if (value.shouldRetry() && retryCounter < MAX_RETRIES) {
					/* invalidate the returned value */
					cache.invalidate(key);
					/* return the retry */
					return get(key, loader, retryCounter + 1);
				}
				return value;
			// A NOT_PRESENT load throws NotPresentException from the cache loader, so it can never
			// arrive through this path.
			case NOT_PRESENT:
				/* not present values are never cached */
				throw new IllegalStateException();
			}
			/* die */
			throw new IllegalStateException();
		} catch (ExecutionException e) {
			final Throwable cause = e.getCause();
			// Returns the NOT_PRESENT result to the caller without caching it, so a later get()
			// asks the loader again.
			if (cause instanceof NotPresentException) {
				NotPresentException npe = (NotPresentException) cause;
				final MaybeValid<V> value = npe.value();
				return value;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			// Other checked failures should not occur, because load() catches supplier errors
			// inside the MaybeValid.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Get the value associated with the given key. If a value is not not present
	 * then this method returns <code>null</code>.
	 * 
	 * @param key The key of the object being requested.
	 * @return The value of the object.
	 */
	public MaybeValid<V> getIfPresent(final Object key) {
		return cache.getIfPresent(key);
	}

	/**
	 * Invalidate a key within the cache.
	 * 
	 * @param key The key to be removed from the cache.
	 * @return The current read-only value or <code>null</code> if no value
	 *         currently cached.
	 */
	public MaybeValid<V> invalidate(K key) {
		Objects.requireNonNull(key);
		// Reads before invalidating, so the caller gets the value that was removed, or null.
		final MaybeValidImpl<V> existing = (MaybeValidImpl<V>) cache.getIfPresent(key);
		cache.invalidate(key);
		return existing;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("MaybeValidCache [notPresentErrorTypes=");
		b.append(notPresentErrorTypes);
		b.append(", retryInterval=");
		b.append(retryInterval);
		b.append(", cache=");
		b.append(cache.asMap());
		b.append("]");
		return b.toString();
	}

	/**
	 * Creates a new builder.
	 * 
	 * @return A new instance of a builder.
	 */
	public static Builder builder(Clock clock) {
		return new Builder(clock);
	}

	/**
	 * Creates a new builder.
	 * 
	 * @return A new instance of a builder.
	 */
	public static Builder builder(TimingClock clock) {
		return builder(Clocks.asClock(clock));
	}

	public static class Builder {
		private Clock clock;
		private final Set<Class<?>> notPresentErrorTypes;
		private RemovalListener<?, ?> onRemoval;
		private TimeDuration retryInterval;

		/* hide */
		Builder(Clock clock) {
			// Only the clock is required; a cache built without retryAfter has a null interval,
			// which means retry immediately.
			super();
			Objects.requireNonNull(clock);
			this.notPresentErrorTypes = new LinkedHashSet<Class<?>>();
			this.clock = clock;
		}

		public <K, V> MaybeValidCache<K, V> build() {
			return new MaybeValidCache<K, V>(clock, retryInterval, notPresentErrorTypes, onRemoval);
		}

		public Builder clock(Clock clock) {
			this.clock = clock;
			return this;
		}

		public Builder notPresentIndicatedBy(final Class<?>... errorTypes) {
			return notPresentIndicatedBy(Iterables.iterable(errorTypes));
		}

		public Builder notPresentIndicatedBy(final Iterable<Class<?>> errorTypes) {
			// Adds to the existing types, so repeated calls accumulate rather than replace.
			Iterables.add(notPresentErrorTypes, errorTypes);
			return this;
		}

		public Builder onRemoval(RemovalListener<?, ?> onRemoval) {
			this.onRemoval = onRemoval;
			return this;
		}

		public Builder retryAfter(final TimeDuration retryInterval) {
			this.retryInterval = retryInterval;
			return this;
		}
	}

	public static interface RemovalListener<K, V> {
		void onRemoval(RemovalEvent<K, V> removalEvent);
	}

	/**
	 * An event describing the removal of a value from the cache.
	 * 
	 */
	public static class RemovalEvent<K, V> implements HasValidity<V> {
		private final K key;
		private final MaybeValid<V> value;

		/**
		 * Create a new instance with the key being removed and its last value.
		 * 
		 * @param key   The key.
		 * @param value The value.
		 */
		public RemovalEvent(K key, MaybeValid<V> value) {
			super();
			this.key = key;
			this.value = value;
		}

		/**
		 * Delegates to the value, so it throws IllegalStateException when the removed value was
		 * VALID.
		 */
		@Override
		public Throwable error() {
			return value.error();
		}

		@Override
		public V get() throws Exception {
			return value.get();
		}

		/**
		 * The key of the event.
		 * 
		 * @return The key.
		 */
		public K key() {
			return key;
		}

		/**
		 * Gets the value without a checked exception if an error is thrown.
		 * 
		 * @return The value.
		 */
		public V getUnchecked() {
			// Wraps the failure of an invalid value as IllegalStateException for callers that
			// cannot handle checked exceptions.
			try {
				return get();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String toString() {
			return "RemovalEvent [key=" + key + ", value=" + value + "]";
		}

		@Override
		public Validity validity() {
			return value.validity();
		}

		/**
		 * Gets the value of the event.
		 * 
		 * @return The value.
		 */
		public MaybeValid<V> value() {
			return value;
		}
	}

	/**
	 * Non-static so each load uses this cache's clock, not-present types and retry interval.
	 */
	private final class MaybeValidCacheLoader<T> implements Callable<MaybeValidImpl<T>> {
		private final Callable<T> loader;

		private MaybeValidCacheLoader(Callable<T> loader) {
			super();
			this.loader = loader;
		}

		@Override
		public MaybeValidImpl<T> call() throws Exception {
			final MaybeValidImpl<T> loaded = MaybeValidImpl.loader(clock, Functions.checked(loader))
					.notPresentIndicatedBy(notPresentErrorTypes).retryAfter(retryInterval).load();
			// Throwing keeps Guava from storing the entry, because a value that failed to load is
			// not cached.
			if (Validity.NOT_PRESENT == loaded.validity()) {
				throw new NotPresentException(loaded);
			}
			return loaded;
		}
	}

	private static final class RemovalListenerAdaptor<K, V>
			implements com.google.common.cache.RemovalListener<K, MaybeValid<V>> {
		private final RemovalListener<?, ?> onRemoval;

		private RemovalListenerAdaptor(RemovalListener<?, ?> onRemoval) {
			super();
			this.onRemoval = onRemoval;
		}

		@Override
		public void onRemoval(final RemovalNotification<K, MaybeValid<V>> notification) {
			// The builder's listener is optional; without one, removal notices are dropped.
			if (null == onRemoval) {
				return;
			}
			final K key = notification.getKey();
			final MaybeValid<V> value = notification.getValue();
			final RemovalEvent<K, V> removalEvent = new RemovalEvent<K, V>(key, value);
			// Unchecked cast; the listener given to the builder must accept this cache's key and
			// value types.
			final RemovalListener<K, V> typed = (RemovalListener<K, V>) onRemoval;
			typed.onRemoval(removalEvent);
		}
	}

	private static final class TimingClockTicker extends Ticker {
		private final Clock clock;

		private TimingClockTicker(Clock clock) {
			super();
			this.clock = clock;
		}

		@Override
		public long read() {
			// Ticker.read() is defined in nanoseconds but this returns milliseconds, so any timed
			// expiry added to the builder would be off by a factor of a million.
			return clock.millis();
		}

	}
}
