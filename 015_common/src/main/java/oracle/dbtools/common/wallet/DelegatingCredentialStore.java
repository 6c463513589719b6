/*
 * Combines two credential stores, consulting the child first and falling back to the parent for
 * any alias the child lacks.
 */
package oracle.dbtools.common.wallet;

import oracle.dbtools.common.util.RefreshableResource;

public class DelegatingCredentialStore implements CredentialStore
{
  private DelegatingCredentialStore(final CredentialStore parent, final CredentialStore child)
  {
    this.parent = parent;
    this.child = child;
  }

  @Override
  public boolean contains(final String alias)
  {
    return child.contains(alias) ? true : parent.contains(alias);
  }

  @Override
  public char[] getSecret(final String alias) throws WalletException
  {
    // Because the child is checked with contains, an alias the child holds is never read from the
    // parent.
    if(child.contains(alias))
      return child.getSecret(alias);

    return parent.getSecret(alias);
  }

  /**
   * When parent is a RefreshableResource the result is wrapped so that refresh reaches the parent
   * only; the child is not refreshed.
   */
  public static CredentialStore delegate(final CredentialStore parent, final CredentialStore child)
  {
    final DelegatingCredentialStore delegating = new DelegatingCredentialStore(parent, child);

    if(!(parent instanceof RefreshableResource))
      return delegating;

    return RefreshableCredentialStore.refreshable(delegating, (RefreshableResource)parent);
  }

  private final CredentialStore child;
  private final CredentialStore parent;
}
