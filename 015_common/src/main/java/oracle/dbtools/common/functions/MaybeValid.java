package oracle.dbtools.common.functions;

import java.time.Clock;
import java.time.Instant;
import java.util.function.Function;

import oracle.dbtools.common.timing.Clocks;
import oracle.dbtools.common.timing.TimingClock;

/**
 * A value that may be have been successfully or unsuccessfully constructed.
 * Valid instances are Java idiomatic in that they are immutable and will yield
 * the same value after construction. This class however potentially deviates
 * from idiomatic practice when retries and <code>supplier</code>s are used
 * since the amount of work performed for an instance may be time limited.
 * 
 */
public abstract class MaybeValid<T> implements HasValidity<T> {
	/**
	 * Instant of creation of this {@link MaybeValid} instance.
	 * 
	 * @return The creation instant.
	 */
	public abstract Instant created();

	/**
	 * Narrowed to throw no checked exception; implementations signal an unusable state with an
	 * unchecked exception.
	 */
	@Override
	public abstract T get();

	/**
	 * Create a new instance that will always fail with the given <code>error</code>
	 * when its <code>get()</code> method is called.
	 * 
	 * @param <T>   The type of instance being created.
	 * @param clock The clock recording the creation instant.
	 * @param type  The type of instance being created.
	 * @param error The error that will cause failure if <code>get()</code> is
	 *              called.
	 * @return A new instance that will fail if its value is ever requested.
	 */
	public static <T> MaybeValid<T> invalid(final Clock clock, final Class<T> type, final Exception error) {
		// The supplier throws on its first call, so the loaded instance is already INVALID with
		// this error. The type argument only fixes T.
		return MaybeValid.loader(clock, new ExplicitlyInvalidValue<T>(error)).load();
	}

	/**
	 * Create a new loader that will load the object.
	 * 
	 * @param <T>      The type.
	 * @param clock    The clock.
	 * @param supplier The supplier.
	 * @return The loader.
	 */
	public static <T> Loader<T> loader(final Clock clock, final CheckedSupplier<T> supplier) {
		// The default loader has no not-present error types and no retry interval until they are
		// configured.
		return MaybeValidImpl.loader(clock, supplier);
	}

	/**
	 * Create a new loader that will load the object.
	 * 
	 * @param <T>      The type.
	 * @param clock    The clock.
	 * @param supplier The supplier.
	 * @return The loader.
	 */
	public static <T> Loader<T> loader(final TimingClock clock, final CheckedSupplier<T> supplier) {
		// Adapts the timing clock so creation instants and retry checks share one time source.
		return MaybeValidImpl.loader(Clocks.asClock(clock), supplier);
	}

	/**
	 * Create a new instance that will always succeed with the given <code>value</code> when its <code>get()</code> method is
	 * called.
	 * 
	 * @param <T>   The type of instance being created.
	 * @param value The instance that will be returned if <code>get()</code> is
	 *              called.
	 * @return A new instance that will succeed.
	 */
	public static <T> MaybeValid<T> valid(final Clock clock, final T value) {
		// A null value yields NOT_PRESENT, not VALID, because loading treats null as absent.
		return MaybeValid.loader(clock, new ExplicitlyValidValue<T>(value)).load();
	}

	/**
	 * Create a new instance that will fail with the given error when its
	 * <code>get()</code> method is called. The instance keeps the clock, the
	 * retry interval and the not present error types of this instance.
	 * 
	 * @param error The error that will cause failure if <code>get()</code> is
	 *              called.
	 * @return A new instance that will fail if its value is ever requested.
	 */
	public abstract MaybeValid<T> invalid(Exception error);

	/**
	 * Transform the object stored within this object and return a new instance.
	 * 
	 * @param <R>       The new type.
	 * @param transform The function to transform the result.
	 * @return A transformed object.
	 */
	public abstract <R> MaybeValid<R> transform(Function<T, R> transform);

	/**
	 * Lets invalid() reuse the normal loading path, so the error is captured and classified like
	 * any supplier failure.
	 */
	private static final class ExplicitlyInvalidValue<T> implements CheckedSupplier<T> {
		private final Exception error;

		private ExplicitlyInvalidValue(Exception error) {
			super();
			this.error = error;
		}

		@Override
		public T get() throws Exception {
			throw error;
		}

	}

	private static final class ExplicitlyValidValue<T> implements CheckedSupplier<T> {
		private final T value;

		private ExplicitlyValidValue(T value) {
			super();
			this.value = value;
		}

		@Override
		public T get() {
			return value;
		}

	}

	/**
	 * Each call to load() runs the supplier again and records a new creation instant.
	 */
	public static interface Loader<T> {
		MaybeValid<T> load();

		/**
		 * Adds error types that indicate the value is not present.
		 * 
		 * @param errorTypes The error types.
		 * @return This loader.
		 */
		Loader<T> notPresentIndicatedBy(Iterable<Class<?>> errorTypes);

	}
}
