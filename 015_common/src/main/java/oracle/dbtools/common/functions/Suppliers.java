package oracle.dbtools.common.functions;

import java.util.function.Supplier;

public abstract class Suppliers {
	private Suppliers() {
		super();
	}

	/**
	 * Create a supplier from a constant.
	 * 
	 * @param <T>      The instance type.
	 * @param instance The instance.
	 * @return The supplier
	 */
	public static <T> Supplier<T> of(final T instance) {
		return new Supplier<T>() {
			@Override
			public T get() {
				return instance;
			}
		};
	}

	/***
	 * Creates a null value. This method exists so that nulls can be handled
	 * explicitly in method and interface implementations.
	 * 
	 * @return null
	 */
	public static <T> T none() {
		// The type parameter lets null take any target type without a cast.
		return null;
	}
}
