package oracle.dbtools.auth;

import javax.security.auth.callback.Callback;

/**
 * Asks for a value of the given enum type.
 */
public class EnumCallback<T extends Enum<T>> implements Callback {

	private final Class<T> type;
	/**
	 * Null until the handler sets it. The type tells the handler which enum constants it may
	 * choose from.
	 */
	private T value;

	public EnumCallback(final Class<T> type) {
		this.type = type;
	}

	public Class<T> type() {
		return type;
	}

	public T get() {
		return value;
	}

	public void set(final T value) {
		this.value = value;
	}
}
