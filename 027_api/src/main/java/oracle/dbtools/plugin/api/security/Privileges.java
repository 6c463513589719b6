/*
 * Looks up a privilege annotation by its name.
 */
package oracle.dbtools.plugin.api.security;

import oracle.dbtools.plugin.api.security.annotations.Privilege;

public abstract interface Privileges {
	public abstract Privilege privilege(String name);
}
