package oracle.dbtools.common.util;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/**
 * Tests whether a value is {@code null} or holds nothing: empty text, collection, map, array,
 * iterable or {@link MaybeEmpty}.
 */
public final class NullOrEmpty {

	private NullOrEmpty() {
	}

	public static boolean nullOrEmpty(final Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof CharSequence) {
			return ((CharSequence) value).length() == 0;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		// Tested before Iterable, so a type that is both answers with its own isEmpty rather than
		// having an iterator made.
		if (value instanceof MaybeEmpty) {
			return ((MaybeEmpty) value).isEmpty();
		}
		if (value instanceof Iterable) {
			// Creates an iterator to test, which a single-use Iterable would not allow twice.
			return !((Iterable<?>) value).iterator().hasNext();
		}
		if (value instanceof Optional) {
			return !((Optional<?>) value).isPresent();
		}
		if (value.getClass().isArray()) {
			return java.lang.reflect.Array.getLength(value) == 0;
		}
		// Anything else, numbers and zero included, counts as not empty.
		return false;
	}
}
