/*
 * Adapts a Function, Supplier or Callable into this package's checked functional types. Each
 * adapter only delegates to the wrapped object. A null argument is rejected when the adapter is
 * created, not when it is first called.
 */
package oracle.dbtools.common.functions;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class Functions {
	private Functions() {
		super();
	}

	public static <T, R> CheckedFunction<T, R> checked(final Function<T, R> function) {
		Objects.requireNonNull(function);
		return new CheckedFunction<T, R>() {
			@Override
			public R apply(T t) throws Exception {
				return function.apply(t);
			}
		};
	}


	public static <T> CheckedSupplier<T> checked(final Supplier<T> supplier) {
		Objects.requireNonNull(supplier);
		return new CheckedSupplier<T>() {
			@Override
			public T get() throws Exception {
				return supplier.get();
			}
		};
	}

	/**
	 * Callable.call already declares Exception, so any checked exception it throws passes straight
	 * out of get.
	 */
	public static <T> CheckedSupplier<T> checked(final Callable<T> supplier) {
		Objects.requireNonNull(supplier);
		return new CheckedSupplier<T>() {
			@Override
			public T get() throws Exception {
				return supplier.call();
			}
		};
	}
}
