/*
 * Scopes a credential store by prefixing every alias before passing it to the wrapped store.
 */
package oracle.dbtools.common.wallet;

import oracle.dbtools.common.util.RefreshableResource;

public class PrefixedCredentialStore implements CredentialStore
{
  private PrefixedCredentialStore(final CredentialStore target, final String prefix)
  {
    this.target = target;
    this.prefix = prefix;
  }

  @Override
  public boolean contains(final String alias)
  {
    final String prefixedAlias = prefixedAlias(alias);

    return target.contains(prefixedAlias);
  }

  @Override
  public char[] getSecret(final String alias) throws WalletException
  {
    final String prefixedAlias = prefixedAlias(alias);

    return target.getSecret(prefixedAlias);
  }

  /**
   * Joins prefix and alias with a vertical bar: prefix "pool" and alias "db.password" give
   * "pool|db.password". A null prefix is appended as the text "null".
   */
  private String prefixedAlias(final String alias)
  {
    final StringBuilder b = new StringBuilder();

    b.append(prefix);
    b.append('|');
    b.append(alias);

    return b.toString();
  }

  /**
   * A refreshable target keeps its refresh behaviour through a RefreshableCredentialStore wrapper
   * around the prefixed view.
   */
  public static CredentialStore prefix(final CredentialStore target, final String prefix)
  {
    final PrefixedCredentialStore prefixed = new PrefixedCredentialStore(target, prefix);

    if(!(target instanceof RefreshableResource))
      return prefixed;

    return RefreshableCredentialStore.refreshable(prefixed, (RefreshableResource)target);
  }

  private final String prefix;
  private final CredentialStore target;
}
