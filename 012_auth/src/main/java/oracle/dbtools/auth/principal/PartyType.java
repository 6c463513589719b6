package oracle.dbtools.auth.principal;

/**
 * The kinds of party a {@link PartyPrincipal} names.
 */
public enum PartyType {
	/**
	 * END_USER is what endUser() and builder() give to plain principals.
	 */
	END_USER, CLIENT_APPLICATION, ROLE
}
