package oracle.dbtools.rest.resource.generator;

import java.sql.Connection;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.di.DependencyNotAvailableException;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Manages {@link ResourceGenerator generator's} SQL connections.
 */
@Provides
public class ResourceGeneratorConnections
{
  /**
   * Creates a new connection manager injected with the specified {@code defaultConnection},
   * {@code adminConnection}, and {@code cdbAdminConnection}.
   *
   * @param defaultConnection A default connection for use by the handler during request
   *                          processing. This value is null if a default connection is not
   *                          required.
   * @param adminConnection   An administrative connection for use by the handler during
   *                          request processing. This value is null if an administrative
   *                          connection is not required.
   * @param cdbAdminConnection An administrative connection for use by the handler during
   *                          request processing for operations that use CDB$ROOT during
   *                          request processing. This value is null if an administrative
   *                          connection is not required.
   */
  @Inject
  public ResourceGeneratorConnections(
    final @Optional Connection defaultConnection,
    final @Optional @Named("admin") Connection adminConnection,
    final @Optional @Named("cdb_admin") Connection cdbAdminConnection)
  {
    // Runs before the pick below, so at most one of the three can be non-null by the time conn is
    // chosen.
    checkState(defaultConnection, adminConnection, cdbAdminConnection);

    // Precedence is default, then admin, then CDB admin. Since checkState allows only one, this
    // simply keeps whichever one was injected.
    conn =
      ((defaultConnection != null) ?
         defaultConnection :
         ((adminConnection != null) ?
            adminConnection :
            ((cdbAdminConnection != null) ?
               cdbAdminConnection :
               null)));
  }
  
  private final Connection conn;
  
  // Ensures that the appropriate injection points have occurred.
  protected void checkState(
    final Connection defaultConnection,
    final Connection adminConnection,
    final Connection cdbAdminConnection)
  {
    // All three are optional at injection, so a missing connection is reported here as an
    // unavailable dependency.
    if ((defaultConnection == null) && (adminConnection == null) && (cdbAdminConnection == null))
    {
      throw DependencyNotAvailableException.notAvailable(ResourceGeneratorConnections.class);
    }
    
    //
    // Ensure only a single connection is injected.
    //
    if (defaultConnection != null)
    {
      if (adminConnection != null)
      {
        throw new IllegalStateException("INVALID_CONNECTION_INJECTION");
      }
      
      if (cdbAdminConnection != null)
      {
        throw new IllegalStateException("INVALID_CONNECTION_INJECTION");
      }
    }
    
    // Covers the admin and CDB admin pair. Pairs involving the default connection are rejected
    // above.
    if ((adminConnection != null) && (cdbAdminConnection != null))
    {
      throw new IllegalStateException("INVALID_CONNECTION_INJECTION");
    }
  }
  
  /**
   * Never null for a constructed instance, because the constructor throws when nothing was
   * injected.
   */
  public Connection getConnection()
  {
    return conn;
  }
}
