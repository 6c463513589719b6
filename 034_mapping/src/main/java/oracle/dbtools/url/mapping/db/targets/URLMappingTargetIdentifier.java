package oracle.dbtools.url.mapping.db.targets;

import java.util.Objects;

import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * Identifies the database target a request was mapped to; equal for requests mapped to the same
 * target, so it serves as a key for per schema state.
 */
public final class URLMappingTargetIdentifier {

	private URLMappingTargetIdentifier(final DataSourceIdentifier id) {
		// Null is rejected here, so equals, hashCode and toString can use the identifier without
		// checks.
		this.id = Objects.requireNonNull(id);
	}

	public static URLMappingTargetIdentifier of(final DataSourceIdentifier id) {
		return new URLMappingTargetIdentifier(id);
	}

	public DataSourceIdentifier id() {
		return id;
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality and hash depend only on the data source identifier, which keeps this usable as
		// a map key.
		return obj instanceof URLMappingTargetIdentifier && id.equals(((URLMappingTargetIdentifier) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id.toString();
	}

	private final DataSourceIdentifier id;

}
