/*
 * Defines lookup of secrets by alias, returned as character arrays.
 */
package oracle.dbtools.common.wallet;

public interface CredentialStore
{
  boolean contains(String alias);
  char[] getSecret(String alias) throws WalletException;
}
