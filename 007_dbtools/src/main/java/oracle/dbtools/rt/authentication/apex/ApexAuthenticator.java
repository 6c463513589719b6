/*
 * Authenticates a user name and password through the APEX statement loaded from apex_auth.sql,
 * using the workspace identifier bound to the "apex" schema. authenticate collects the name,
 * password and identity domain through callbacks. It then binds them with the workspace id into an
 * ApexAuthenticationCall and runs it; any SQLException is logged and becomes an unknown result.
 * main is a command-line driver that builds its own proxy connection and workspace id and prints
 * two results.
 */
package oracle.dbtools.rt.authentication.apex;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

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
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaIdentifier;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.ucp.JDBCTypes;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.targets.ApexWorkspaceId;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;

@Provides
public class ApexAuthenticator extends AuthenticatorBase implements Authenticator {

  private final ApexAuthentication apexAuth;
  private final SchemaIdentifier apexWorkspaceId;
  private final Log log;

  @Inject
  ApexAuthenticator(Log log, @Optional @Named("apex") SchemaIdentifier apexWorkspaceId, ApexAuthentication apexAuth) {
    this.log = log;
    this.apexWorkspaceId = apexWorkspaceId;
    this.apexAuth = apexAuth;
  }

  @Override
  public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
    // With no APEX connection, the handler is never consulted and the result is unknown.
    if (apexAuth.isAvailable()) {

      NameCallback n = new NameCallback("username");
      PasswordCallback p = new PasswordCallback("password", false);
      IdentityDomainCallback i = new IdentityDomainCallback();
      Callback[] callbacks = new Callback[] { n, p, i };

      try {
        callbackHandler.handle(callbacks);
      }
      catch (IOException e) {
        throw wrap(e);
      }
      catch (UnsupportedCallbackException e) {
        throw wrap(e);
      }

      IdentityDomain identityDomain = i.getIdentityDomain();
      String username = n.getName();
      char[] password = p.getPassword();
      return authenticate(identityDomain, username, password);

    }
    return AuthenticationResult.unknown();
  }

  AuthenticationResult authenticate(IdentityDomain identityDomain, String username, char[] password) {

    // A null name or password skips the database and gives unknown.
    if (username != null && password != null) {

      // try-with-resources closes the call. A SQLException thrown by close, as well as by
      // execution, is caught below, so even a completed call then returns unknown.
      try (ApexAuthentication.ApexAuthenticationCall stmt = apexAuth.prepare(AUTH_STMT, 4, identityDomain);) {
        // Input positions 1 to 3 take the upper-cased user name, the password and the workspace
        // id. Position 4 is passed as the first of the three out parameters.
        stmt.set(1, username.toUpperCase()).set(2, new String(password)).set(3, apexWorkspaceId.id());
        return stmt.call();
      }
      catch (SQLException e) {
        // Logged only at fine level, and the result is the same unknown as for missing
        // credentials.
        log.fine(e);
      }
    }

    return AuthenticationResult.unknown();

  }

  /**
   * Expects five arguments: database URL, password for the pool user, schema name, APEX user and
   * that user's password. Fewer arguments throw ArrayIndexOutOfBoundsException.
   */
  public static void main(String... args) throws Exception {
    Log log = FallbackLog.log();
    String url = args[0];
    String password = args[1];
    String schema = args[2];
    String user = args[3];
    char[] userPassword = args[4].toCharArray();

    OracleDataSource ds = new OracleDataSource();
    ds.setURL(url);
    ds.setUser("ords_public_user");
    ds.setPassword(password);

    try (Connection conn = ds.getConnection();) {

      OracleConnection ora = (OracleConnection) JDBCTypes.downcast(conn, OracleConnection.class);
      Properties prxProperties = new SortedProperties("PROXY_USER_NAME", schema);
      // Opens a proxy session as the given schema on top of the pool-user connection.
      ora.openProxySession(OracleConnection.PROXYTYPE_USER_NAME, prxProperties);

      SchemaIdentifier apexWorkspaceId = apexWorkspaceId(conn, schema);

      // Wraps the proxied connection directly, so isAvailable is true for this run.
      ApexAuthentication apexAuth = new ApexAuthentication(conn, "", "", "");
      ApexAuthenticator authenticator = new ApexAuthenticator(log, apexWorkspaceId, apexAuth);

      AuthenticationResult result = authenticator.authenticate(IdentityDomain.none(), user, userPassword);
      OUT.append(result.toString());
    }

    // A second, separate connection repeats the run with the fixed password "NotCorrect" in place
    // of the supplied one.
    try (Connection conn = ds.getConnection();) {

      OracleConnection ora = (OracleConnection) JDBCTypes.downcast(conn, OracleConnection.class);
      Properties prxProperties = new SortedProperties("PROXY_USER_NAME", schema);
      ora.openProxySession(OracleConnection.PROXYTYPE_USER_NAME, prxProperties);

      SchemaIdentifier apexWorkspaceId = apexWorkspaceId(conn, schema);

      ApexAuthentication apexAuth = new ApexAuthentication(conn, "", "", "");
      ApexAuthenticator authenticator = new ApexAuthenticator(log, apexWorkspaceId, apexAuth);

      AuthenticationResult result = authenticator.authenticate(IdentityDomain.none(), user, "NotCorrect".toCharArray());
      OUT.append(result.toString());
    }

  }

  /**
   * Looks up the workspace security group id for the upper-cased schema. It wraps that id in an
   * ApexWorkspaceId, together with an ORDS_PUBLIC_USER pool identifier for the schema. No row
   * throws IllegalArgumentException naming the schema.
   */
  private static SchemaIdentifier apexWorkspaceId(Connection conn, String schema) throws SQLException {

    try (PreparedStatement stmt = conn.prepareStatement("select apex_util.find_security_group_id(?) from dual");) {
      stmt.setString(1, schema.toUpperCase());

      try (ResultSet rs = stmt.executeQuery();) {
        if (rs.next()) {
          // toBigInteger drops any fractional part of the database number.
          BigInteger tenantId = rs.getBigDecimal(1).toBigInteger();
          DataSourceIdentifier id = DataSourceIdentifier.builder("apex").poolType(PoolType.ORDS_PUBLIC_USER)
              .schema(schema).schemaType(SchemaType.ORDS_AND_APEX).build();
          return (SchemaIdentifier) new ApexWorkspaceId(id, tenantId);
        }
        throw new IllegalArgumentException(schema);
      }

    }

  }

  /**
   * Loaded once, when the class initialises.
   */
  private static final String AUTH_STMT = Text.load(ApexAuthenticator.class, "apex_auth.sql");

  private static final PrintStream OUT = System.out;

}
