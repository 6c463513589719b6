package oracle.dbtools.http.servlet;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * The request attributes a wrapped request holds itself, on top of the container's. Immutable;
 * {@link #modify()} gives a {@link Builder}.
 */
final class RequestAttributes {

	/**
	 * The map is wrapped, not copied, so callers must hand over a map nothing else will change.
	 */
	private RequestAttributes(Map<String, Object> values) {
		this.values = Collections.unmodifiableMap(values);
	}

	/**
	 * The attributes of a request starting out: its {@link UriRequest}.
	 */
	static RequestAttributes from(HttpServletRequest request, UriRequest uri) {
		Map<String, Object> values = new LinkedHashMap<>();
		values.put(UriRequest.URI_REQUEST_ATTRIBUTE, uri);
		return new RequestAttributes(values);
	}

	Object get(String name) {
		return values.get(name);
	}

	Set<String> keySet() {
		return values.keySet();
	}

	Builder modify() {
		return new Builder(this);
	}

	/**
	 * Builds a {@link RequestAttributes}; gives back the original when nothing changed.
	 */
	static final class Builder {

		private Builder(RequestAttributes existing) {
			this.existing = existing;
			this.values = new LinkedHashMap<>(existing.values);
		}

		Builder set(String name, Object value) {
			// A null value removes the attribute, matching setAttribute on a servlet request.
			if (value == null) {
				return remove(name);
			}
			// Compared by reference: putting the same object again leaves the builder unmodified,
			// but an equal, distinct object counts as a change.
			if (value != values.put(name, value)) {
				modified = true;
			}
			return this;
		}

		Builder remove(String name) {
			if (values.containsKey(name)) {
				values.remove(name);
				modified = true;
			}
			return this;
		}

		RequestAttributes build() {
			// Copied so later calls on this builder cannot change an instance already built.
			return modified ? new RequestAttributes(new LinkedHashMap<>(values)) : existing;
		}

		private final RequestAttributes existing;
		private final Map<String, Object> values;
		private boolean modified;
	}

	private final Map<String, Object> values;
}
