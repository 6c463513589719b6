package oracle.dbtools.plugin.api.types;

import java.util.Set;

/**
 * An immutable {@link javax.inject.Provider Provider} value provided by a Java
 * field.
 * 
 *
 * @param <T> Provided field type
 */

class TypeConstantField<T> implements TypeProvider<T> {

	@Override
	public T get() {
		// Every call returns the same object given at construction. No new instance is created.
		return instance;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TypeConstantField [type=");
		builder.append(type);
		builder.append(", instance=");
		builder.append(instance);
		builder.append(", provides=");
		builder.append(provides);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Answers the provided service qualifiers.
	 * 
	 * @return The qualifiers
	 */
	Set<TypeQualifier<?>> provides() {
		return provides;
	}

	/**
	 * Answers the instance {@linkplain Class type}.
	 * 
	 * @return The instance type
	 */
	Class<T> type() {
		return type;
	}

	/**
	 * The provides set is stored as passed, without a copy.
	 */
	TypeConstantField(Class<T> type, T instance, Set<TypeQualifier<?>> provides) {
		this.type = type;
		this.instance = instance;
		this.provides = provides;
	}

	private final T instance;

	private final Set<TypeQualifier<?>> provides;

	private final Class<T> type;

}
