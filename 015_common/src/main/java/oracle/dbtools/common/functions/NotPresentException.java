/*
 * Carries a NOT_PRESENT MaybeValid out of a cache load as a checked exception, so the caller can
 * return it.
 */
package oracle.dbtools.common.functions;

final class NotPresentException extends Exception {
	private final MaybeValid<?> value;

	NotPresentException(MaybeValid<?> value) {
		super();
		this.value = value;
	}

	@SuppressWarnings("unchecked")
	<T> MaybeValid<T> value() {
		MaybeValid<T> casted =  (MaybeValid<T>) value;
		return casted;
	}

	private static final long serialVersionUID = -2786937557294006017L;

}
