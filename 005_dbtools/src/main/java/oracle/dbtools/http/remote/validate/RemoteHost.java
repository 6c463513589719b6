/*
 * Identifies a remote host by its name alone: equality, hashing and text all use the name, so
 * hosts with equal names act as the same map key, and a null name is allowed.
 */
package oracle.dbtools.http.remote.validate;

import java.util.Objects;

/**
 * A remote host identified by its name.
 */
final class RemoteHost implements RemoteHostIdentifier {

	RemoteHost(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof RemoteHost && Objects.equals(name, ((RemoteHost) object).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return "RemoteHost [" + name + "]";
	}

	private final String name;
}
