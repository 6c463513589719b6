/*
 * Authenticates OAuth client applications by checking a client ID and secret against the database,
 * over a connection pool derived from the APEX pool. authenticate collects the username, password
 * and identity domain through callbacks. verify then runs the verify_client.sql query with the
 * workspace ID, and a match yields a client-application result. If the feature is disabled, a
 * dependency is missing, or the derived pool is not valid, every attempt returns an unknown
 * result.
 */
package oracle.dbtools.rt.oauth;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaIdentifier;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides( Authenticator.class )
public class ResourceTemplatesOAuthClientAuthenticator extends AuthenticatorBase implements Authenticator
{
  @Override
  public AuthenticationResult authenticate( CallbackHandler handler )
  {
    // All four conditions must hold; otherwise no callbacks are made and the result is unknown.
    // apexListenerFactory is already null when the derived pool was not valid.
    if ( enabled && null != apexWorkspaceId && null != apexListenerFactory && null != stmts )
    {
      NameCallback username = new NameCallback( "username" );
      PasswordCallback password = new PasswordCallback( "password", false );
      IdentityDomainCallback identityDomain = new IdentityDomainCallback();
      Callback[] credentials = {username, password, identityDomain};
      try
      {
        // Fills all three callbacks; IO or unsupported-callback failures are rethrown through
        // wrap.
        handler.handle( credentials );
      }
      catch (IOException e)
      {
        throw wrap( e );
      }
      catch (UnsupportedCallbackException e)
      {
        throw wrap(e);
      }
      String name = username.getName();
      char[] pwd = password.getPassword();
      IdentityDomain domain = identityDomain.getIdentityDomain();
      boolean verified = false;
      // A missing name or password skips the query, which leaves the client unverified and falls
      // through to the unknown result.
      if ( null != name && null != pwd )
      {
        verified = verify( name, pwd );
      }
      if ( verified )
      {
        return AuthenticationResult.valid( name ). // The client ID was verified against the database.
          partyType( PartyType.CLIENT_APPLICATION ).
          add( new String[] { "OAuth2 Client Application" } ).
          identityDomain( domain ).
          build();
      }
    }
    return AuthenticationResult.unknown();
  }

  @Inject
  ResourceTemplatesOAuthClientAuthenticator(Log log, @Named( "resource.templates.enabled") boolean enabled,
    @Named( "apex" ) @Optional SchemaIdentifier apexWorkspaceId,
    @Named( "apex" ) @Optional SchemaConnectionFactory apexFactory, @Optional JDBCStatements stmts )
  {
    this.log = log;
    // enabled must be assigned before apexListenerSchema runs, because that method reads
    // this.enabled.
    this.enabled = enabled;
    this.apexWorkspaceId = apexWorkspaceId;
    this.apexListenerFactory = apexListenerSchema( apexFactory );
    this.stmts = stmts;
    return;
  }

  private boolean verify( String name, char[] pwd )
  {
    boolean verified = false;
    try ( Connection conn = this.apexListenerFactory.getConnection() )
    {
      try ( BindableQuery stmt = stmts.query( conn, VERIFY_STMT ) )
      {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put( "tenant_id", this.apexWorkspaceId.id() );
        parameters.put( "client_id", name );
        // The statement binds a String, so a temporary String is made from the char[].
        String pwdStr = new String( pwd );
        parameters.put( "client_secret", pwdStr );
        stmt.bind( parameters );
        try ( ResultSet rs = stmt.executeQuery() )
        {
          // If the query returns no row, the client stays unverified.
          if ( rs.next() )
          {
            int n = rs.getInt( 1 ); // The client is valid only if the query returns 1.
            verified = 1 == n;
          }
        }
      }
    }
    catch (SQLException e)
    {
      // The client could not be verified, so it is left unauthenticated.
      this.log.fine( e );
    }
    return verified;
  }

  /**
   * Returns null when disabled, when no APEX factory was injected, or when the derived listener
   * pool is not valid; a null result turns authenticate into a no-op.
   */
  private SchemaConnectionFactory apexListenerSchema( SchemaConnectionFactory apexFactory )
  {
    if ( null != apexFactory && this.enabled )
    {
      // Derive the APEX listener pool from the APEX pool and use it only if it is valid.
      SchemaConnectionFactory factory = apexFactory.modify().
        poolType(PoolType.APEX_LISTENER).
        build();
      return factory.isValid() ? factory : null;
    }
    return null;
  }

  private final boolean enabled;
  private final SchemaConnectionFactory apexListenerFactory;
  private final SchemaIdentifier apexWorkspaceId;
  private final Log log;
  private final JDBCStatements stmts;

  /**
   * Loaded once, when the class is initialised, from the verify_client.sql resource that sits
   * beside this class.
   */
  private static final String VERIFY_SQL = Text.load(ResourceTemplatesOAuthClientAuthenticator.class, "verify_client.sql");
  /**
   * Declares the three named binds that verify fills: tenant_id as a BigDecimal, and client_id and
   * client_secret with the default type. These names must match the map keys used in verify.
   */
  private static final Statement VERIFY_STMT = StatementBuilder.query().
    append(VERIFY_SQL).
    parameter("tenant_id", BigDecimal.class).
    parameter("client_id").
    parameter("client_secret").
    build();
}
