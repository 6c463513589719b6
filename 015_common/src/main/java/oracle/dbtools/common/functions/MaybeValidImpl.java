/*
 * Records the result of one CheckedSupplier call as an immutable state: the instant, the value or
 * error, and VALID, INVALID or NOT_PRESENT. The constructor computes that state once through load.
 * A null result, or an error whose exact class is in the not-present set, gives NOT_PRESENT; any
 * other throwable gives INVALID. The supplier, clock, retry interval and not-present types are
 * kept so that modify, reload and retry can build a fresh instance through LoaderImpl, and
 * shouldRetry uses the retry interval to decide when a retry is due.
 */
package oracle.dbtools.common.functions;

import java.time.Clock;
import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.conf.TimeDuration;

class MaybeValidImpl<T> extends MaybeValid<T> {
	private final Clock clock;
	private final Set<Class<?>> notPresentErrorTypes;
	private final TimeDuration retryInterval;
	/**
	 * Fixed at construction, so an instance's validity never changes; reloading produces a new
	 * instance instead.
	 */
	private final ValidityState<T> state;
	private final CheckedSupplier<T> supplier;

	private MaybeValidImpl(final Clock clock, CheckedSupplier<T> supplier, final TimeDuration retryInterval,
			final Collection<Class<?>> notPresentErrorTypes) {
		this(clock, supplier, retryInterval, notPresentErrorTypes,
				load(clock, supplier, notPresentErrorTypes));
	}

	private MaybeValidImpl(final Clock clock, CheckedSupplier<T> supplier, final TimeDuration retryInterval,
			final Collection<Class<?>> notPresentErrorTypes, final ValidityState<T> state) {
		super();
		this.clock = clock;
		this.supplier = supplier;
		this.retryInterval = retryInterval;
		// Copies the collection, so types added to a loader later do not affect this instance.
		this.notPresentErrorTypes = new LinkedHashSet<Class<?>>(notPresentErrorTypes);
		this.state = state;
	}

	@Override
	public Instant created() {
		return state.created;
	}

	@Override
	public final Throwable error() {
		// Asking a VALID instance for its error is treated as misuse; a NOT_PRESENT instance
		// created from a null result reports a NoSuchElementException.
		if (Validity.VALID == validity()) {
			throw new IllegalStateException(validity().toString());
		}
		return state.error;
	}

	@Override
	public final T get() {
		// Throws for both INVALID and NOT_PRESENT, with the validity name as the message.
		if (state.validity.isNotValid()) {
			throw new IllegalStateException(state.validity.toString());
		}
		return state.value;
	}

	@Override
	public MaybeValid<T> invalid(final Exception reason) {
		final CheckedSupplier<T> supplier = new CheckedSupplier<T>() {
			@Override
			public T get() throws Exception {
				throw reason;
			}
		};
		// The new instance loads at once: its state is INVALID unless the reason's exact class is
		// among the not-present types, in which case it is NOT_PRESENT.
		return new MaybeValidImpl<T>(clock, supplier, retryInterval, notPresentErrorTypes);
	}

	/**
	 * Returns a loader preset with this instance's supplier and settings, which the caller may
	 * change before calling load.
	 */
	public final LoaderImpl<T> modify() {
		return new LoaderImpl<T>(clock, supplier).notPresentIndicatedBy(notPresentErrorTypes)
				.retryAfter(retryInterval);
	}

	public final MaybeValid<T> reload() {
		/* just load */
		return modify().load();
	}

	public final MaybeValid<T> retry() {
		if (shouldRetry()) {
			return reload();
		}
		return this;
	}

	public final boolean shouldRetry() {
		// VALID never retries. A NOT_PRESENT value, or a missing or disabled interval, retries at
		// once. An INVALID value with an enabled interval retries only after exceeded reports the
		// interval as elapsed between created and now.
		return state.validity.isNotValid()
				&& /* retry if there is no retry interval, the value is not present, retries are disabled or the retry interval has expired */ (null == retryInterval
						|| Validity.NOT_PRESENT == state.validity
						|| !retryInterval.enabled()
						|| retryInterval.exceeded(state.created, clock.instant()));
	}

	/**
	 * Transform the object stored within this object and return a new instance.
	 * <p>
	 * A valid value is transformed immediately; an invalid or not present state
	 * keeps its error. Reloading the new instance applies the transform to the
	 * original supplier's result.
	 * </p>
	 * 
	 * @param <R>       The new type.
	 * @param transform The function to transform the result.
	 * @return A transformed object.
	 */
	@Override
	public <R> MaybeValid<R> transform(Function<T, R> transform) {
		// Captured so that reloading the transformed instance runs the original supplier again and
		// then the transform.
		final CheckedSupplier<T> originalSupplier = supplier;
		final CheckedSupplier<R> transformingSupplier = new CheckedSupplier<R>() {
			@Override
			public R get() throws Exception {
				T existing = originalSupplier.get();
				R value = transform.apply(existing);
				return value;
			}
		};
		final ValidityState<T> existing = state;
		// A valid value is transformed eagerly. An exception from the transform reaches the caller
		// instead of producing INVALID. The original created instant is kept, so retry timing does
		// not change.
		final ValidityState<R> state = existing.validity.isValid()
				? new ValidityState<R>(
								      existing.created,
								      null,
								      existing.validity, 
								      transform.apply(existing.value))
				: new ValidityState<R>(
								      existing.created,
								      existing.error,
								       existing.validity,
								      null);
		return new MaybeValidImpl<R>(clock, transformingSupplier, retryInterval, notPresentErrorTypes,
				state);
	}

	@Override
	public final Validity validity() {
		return state.validity;
	}

	public static <T> LoaderImpl<T> loader(CheckedSupplier<T> supplier) {
		// Uses the system UTC clock.
		return loader(DEFAULT_CLOCK, supplier);
	}

	public static <T> LoaderImpl<T> loader(final Clock clock, CheckedSupplier<T> supplier) {
		return new LoaderImpl<T>(clock, supplier);
	}

	/**
	 * Matches the exact class only: a subclass of a listed type counts as INVALID, not
	 * NOT_PRESENT.
	 */
	private static boolean isNotPresentError(final Collection<Class<?>> notPresentErrorTypes, final Throwable t) {
		final Class<?> errorType = t.getClass();
		return notPresentErrorTypes.contains(errorType);
	}

	private static <X> ValidityState<X> load(final Clock clock, CheckedSupplier<X> supplier,
			final Collection<Class<?>> notPresentErrorTypes) {
		// Taken before the supplier runs, so the retry interval is measured from the start of the
		// load.
		final Instant now = clock.instant();
		Validity validity = Validity.VALID;
		X value = null;
		Throwable error = null;
		try {
			final X supplied = supplier.get();
			// A null result becomes NOT_PRESENT with a new NoSuchElementException, so this path
			// still records an error.
			if (supplied == null) {
				/* indicate not present */
				validity = Validity.NOT_PRESENT;
				/* on the look out for nulls */
				value = null;
				/* provide a not found error */
				error = new NoSuchElementException();
			} else {
				validity = Validity.VALID;
				value = supplied;
				error = null;
			}
		} catch (Throwable t) {
			// Any Throwable, Errors included, is captured in the state and not propagated.
			value = null;
			error = t;
			final boolean notPresent = isNotPresentError(notPresentErrorTypes, t);
			if (notPresent) {
				/* indicate not present */
				validity = Validity.NOT_PRESENT;
			} else {
				/* all other errors might be recoverable */
				validity = Validity.INVALID;
			}
		}
		return new ValidityState<X>(now, error, validity, value);
	}

	private static final Clock DEFAULT_CLOCK = Clock.systemUTC();

	/**
	 * Mutable builder. Each load calls the supplier again and returns an independent instance.
	 */
	static class LoaderImpl<T> implements Loader<T> {
		private Clock clock;
		private final Set<Class<?>> notPresentErrorTypes;
		private TimeDuration retryInterval;
		private CheckedSupplier<T> supplier;

		LoaderImpl(Clock clock, CheckedSupplier<T> supplier) {
			super();
			this.clock = clock;
			this.supplier = supplier;
			// Starts empty; notPresentIndicatedBy adds to the set and never replaces it.
			notPresentErrorTypes = new LinkedHashSet<>();
		}

		public LoaderImpl<T> clock(Clock clock) {
			this.clock = clock;
			return this;
		}

		@Override
		public MaybeValidImpl<T> load() {
			return new MaybeValidImpl<T>(clock, supplier, retryInterval, notPresentErrorTypes);
		}

		public LoaderImpl<T> notPresentIndicatedBy(final Class<?>... errorTypes) {
			return notPresentIndicatedBy(Iterables.iterable(errorTypes));
		}

		@Override
		public LoaderImpl<T> notPresentIndicatedBy(final Iterable<Class<?>> errorTypes) {
			Iterables.add(notPresentErrorTypes, errorTypes);
			return this;
		}

		/**
		 * Left null by default, which makes shouldRetry true for any value that is not VALID.
		 */
		public LoaderImpl<T> retryAfter(final TimeDuration retryInterval) {
			this.retryInterval = retryInterval;
			return this;
		}

		public LoaderImpl<T> supplier(CheckedSupplier<T> supplier) {
			this.supplier = supplier;
			return this;
		}

	}

	@SuppressWarnings("unused")
	private static class ValidityState<S> {

		final Instant created;
		final Throwable error;
		final Validity validity;
		final S value;

		ValidityState(Instant created, Throwable error, Validity validity, S value) {
			super();
			this.created = created;
			this.error = error;
			this.validity = validity;
			this.value = value;
		}

	}
}
