/*
 * Checks a client's credentials against the schema's client view. The name and password callbacks
 * supply the client ID and secret, a count query matches both, and a single match yields a valid
 * client-application result with the client role. Any other outcome answers unknown, leaving the
 * decision to other authenticators.
 */
package oracle.dbtools.oauth;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Authenticates the OAuth clients of the request's schema by their client ID and secret in
 * user_ords_clients, as holders of the client role.
 */
@Provides(Authenticator.class)
public class OAuthClientAuthenticator extends AuthenticatorBase implements Authenticator {
  /**
   * Injected as optional, so it may be null; authenticate then skips the query and answers
   * unknown.
   */
  private final Connection conn;
  private final Log        LOG;

  @Inject
  OAuthClientAuthenticator(@Optional @Named("ords") Connection conn, Log log) {
    this.conn = conn;
    this.LOG = log;
  }

  @Override
  public AuthenticationResult authenticate(CallbackHandler handler) {
    NameCallback name = new NameCallback("username");
    PasswordCallback password = new PasswordCallback("password", false);
    // Needs a connection, a handler that fills both callbacks, and a non-null name and password;
    // if any is missing, the method falls through to unknown.
    if (conn != null && callback(handler, name, password) && name.getName() != null && password.getPassword() != null) {
      try (PreparedStatement stmt = conn.prepareStatement("select count(*) from user_ords_clients where client_id = ? and client_secret = ?");) {
        stmt.setString(1, name.getName());
        stmt.setString(2, new String(password.getPassword()));
        try (ResultSet rs = stmt.executeQuery();) {
          // Only a count of exactly one succeeds; zero matching rows, or more than one, falls
          // through to unknown.
          if (rs.next() && rs.getInt(1) == 1) {
            return AuthenticationResult.valid(name.getName()).partyType(PartyType.CLIENT_APPLICATION).add(OAuthRoles.CLIENT_ROLE).build();
          }
        }
      } catch (SQLException e) {
        // A schema without the view leaves the request to the other authenticators.
        LOG.fine(e);
      }
    }
    // Reached on no match, missing credentials or a SQL failure.
    return AuthenticationResult.unknown();
  }
}
