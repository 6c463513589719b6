/*
 * Pairs a credential store used for lookups with a separate resource that handles refresh, so a
 * wrapped or derived store can still be refreshed through its source.
 */
package oracle.dbtools.common.wallet;

import java.io.IOException;

import oracle.dbtools.common.util.RefreshableResource;

public class RefreshableCredentialStore implements CredentialStore, RefreshableResource
{
  private RefreshableCredentialStore(final CredentialStore target, final RefreshableResource backingStore)
  {
    this.target = target;
    this.backingStore = backingStore;
  }

  @Override
  public boolean contains(final String alias)
  {
    return target.contains(alias);
  }

  @Override
  public char[] getSecret(final String alias) throws WalletException
  {
    return target.getSecret(alias);
  }

  @Override
  public boolean refresh() throws IOException
  {
    // Refresh goes to backingStore alone; target is not touched, and the result is whatever the
    // backing store reports.
    return backingStore.refresh();
  }

  public static RefreshableCredentialStore refreshable(final CredentialStore target, final RefreshableResource backingStore)
  {
    return new RefreshableCredentialStore(target, backingStore);
  }

  private final RefreshableResource backingStore;
  private final CredentialStore target;
}
