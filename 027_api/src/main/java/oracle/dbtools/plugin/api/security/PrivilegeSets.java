/*
 * Supplies a builder for putting together a new privilege set.
 */
package oracle.dbtools.plugin.api.security;

public abstract interface PrivilegeSets {
	public abstract PrivilegeSet.Builder builder();
}
