/*
 * Privileges looked up by name and edited through a builder from modify.
 */
package oracle.dbtools.plugin.api.security;

import oracle.dbtools.plugin.api.security.annotations.Privilege;

public abstract interface PrivilegeSet extends HasPrivileges {
	public abstract Builder modify();

	/**
	 * Adds a privilege whole or from a name and roles, removes one by name or clears all, then
	 * builds.
	 */
	public static abstract interface Builder {
		public abstract PrivilegeSet build();

		public abstract Builder add(Privilege privilege);

		public abstract Builder add(String name, String... roles);

		public abstract Builder add(String name, Iterable<String> roles);

		public abstract Builder remove(String name);

		public abstract Builder clear();
	}
}
