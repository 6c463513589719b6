/*
 * Runs an APEX authentication call against the optional "apex" connection and turns its output
 * parameters into an AuthenticationResult. prepare compiles caller-supplied SQL into an
 * ApexAuthenticationCall. The caller binds inputs with its set methods, call runs execute, and
 * close releases the array helper and the statement. When no connection was injected, prepare
 * returns a shared placeholder call whose setters do nothing and whose call returns unknown.
 */
package oracle.dbtools.rt.authentication.apex;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.jdbc.JDBCArray;
import oracle.dbtools.common.jdbc.JDBCArrays;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.sql.NUMBER;

/**
 * Access the underlying authentication procedure.
 */
@Provides
public class ApexAuthentication {

  /**
   * Parsed once from comma-delimited configuration strings and added to results according to user
   * type.
   */
  private final String[] adminRoles;
  private final String[] devRoles;
  private final String[] userRoles;
  /**
   * Null when the optional "apex" connection is not injected, which turns every prepared call into
   * the placeholder.
   */
  private final Connection apexWorkspaceSchema;

  private static final int APEX_ADMINISTRATOR = 1;

  private static final int APEX_DEVELOPER = 2;

  /**
   * Removed from every result after all roles are added, whatever their source.
   */
  private static final Set<String> PROHIBITED_ROLES = Arrays.asSet("System Administrator", "Listener Administrator");

  @Inject
  public ApexAuthentication(@Optional @Named("apex") Connection apexWorkspaceSchema,
      @Named("apex.security.administrator.roles") String adminDefaultRoles,
      @Named("apex.security.developer.roles") String developerDefaultRoles,
      @Named("apex.security.user.roles") String userDefaultRoles) {
    this.apexWorkspaceSchema = apexWorkspaceSchema;
    adminRoles = Text.commaDelimited(adminDefaultRoles);
    devRoles = Text.commaDelimited(developerDefaultRoles);
    userRoles = Text.commaDelimited(userDefaultRoles);
  }

  boolean isAvailable() {
    return apexWorkspaceSchema != null;
  }

  /**
   * Throws SQLException if the statement cannot be prepared; the caller owns the returned call and
   * must close it.
   */
  ApexAuthenticationCall prepare(String sql, int userNameParameterIndex, IdentityDomain identityDomain)
      throws SQLException {
    if (isAvailable()) {
      CallableStatement stmt = apexWorkspaceSchema.prepareCall(sql);
      return new ApexAuthenticationCall(sql, stmt, userNameParameterIndex, identityDomain);
    }
    return NOT_AVAILABLE;
  }

  private AuthenticationResult execute(CallableStatement stmt, int userNameParameterIndex,
      IdentityDomain identityDomain) throws SQLException {

    // The three out parameters sit at consecutive positions. With a user-name index of 4, the type
    // is at 5 and the roles array is at 6.
    final int userTypeParameterIndex = userNameParameterIndex + 1;
    final int userRolesParameterIndex = userNameParameterIndex + 2;

    stmt.registerOutParameter(userNameParameterIndex, Types.VARCHAR);
    stmt.registerOutParameter(userTypeParameterIndex, Types.INTEGER);
    stmt.registerOutParameter(userRolesParameterIndex, Types.ARRAY, "WWV_FLOW_T_VARCHAR2"); // WWV_FLOW_T_VARCHAR2
                                                                                            // is an Oracle data type
    stmt.execute();

    String verifiedUserName = stmt.getString(userNameParameterIndex);
    // null verifiedUserName indicates that APEX couldn't authenticate this user
    if (verifiedUserName == null) {
      // everything is unknown.
      return AuthenticationResult.unknown();
    }
    // Roles are collected in this order: database roles, then type-specific defaults, then user
    // defaults, and finally the prohibited names are removed.
    AuthenticationResult.Builder result = AuthenticationResult.valid(verifiedUserName).identityDomain(identityDomain);
    int userType = stmt.getInt(userTypeParameterIndex);

    // The array wrapper is closed right after its roles are copied into the builder.
    try (JDBCArray<String> roles = JDBCArrays.getArray(stmt, userRolesParameterIndex, String.class);) {
      result.add(roles);
    }

    // The cases fall through. Type 1 gets administrator, developer and user roles; type 2 gets
    // developer and user roles; any other value gets only user roles.
    switch (userType) {
      case APEX_ADMINISTRATOR:
        result.add(adminRoles);
      case APEX_DEVELOPER:
        result.add(devRoles);
    }
    result.add(userRoles);

    // Never return as a role
    for (String prohibited : PROHIBITED_ROLES) {
      result.remove(prohibited);
    }

    return result.build();

  }

  /**
   * Returns null for a null statement, so the placeholder call has no array helper. A SQLException
   * here becomes an IllegalStateException.
   */
  private static JDBCArrays arrays(CallableStatement stmt) {
    if (stmt == null) {
      return null;
    }
    try {
      return JDBCArrays.arrays(stmt);
    }
    catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Built with a null statement, so its call returns unknown and its setters and close do nothing.
   */
  private final ApexAuthenticationCall NOT_AVAILABLE = new ApexAuthenticationCall(null, null, 0, null);

  /**
   * Pairs one prepared statement with its array helper. The setters return this, so inputs can be
   * chained before call.
   */
  class ApexAuthenticationCall implements Callable<AuthenticationResult>, AutoCloseable {

    private final JDBCArrays arrays;

    private final IdentityDomain identityDomain;
    private final String sql;
    private final CallableStatement stmt;
    private final int userNameParameterIndex;

    ApexAuthenticationCall(String sql, CallableStatement stmt, int userNameParameterIndex,
        IdentityDomain identityDomain) {
      this.sql = sql;
      this.stmt = stmt;
      this.arrays = arrays(stmt);
      this.userNameParameterIndex = userNameParameterIndex;
      this.identityDomain = identityDomain;
    }

    @Override
    public AuthenticationResult call() throws SQLException {
      if (stmt == null) {
        return AuthenticationResult.unknown();
      }
      return execute(stmt, userNameParameterIndex, identityDomain);
    }

    @Override
    public void close() throws SQLException {
      if (arrays != null) {
        arrays.close();
      }
      if (stmt != null) {
        stmt.close();
      }
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(sql);
      return builder.toString();
    }

    ApexAuthenticationCall set(int index, Number value) throws SQLException {
      if (stmt != null) {
        // Numbers are bound as Oracle NUMBER values with the NUMERIC type.
        NUMBER number = new NUMBER(value);
        stmt.setObject(index, number, Types.NUMERIC);
      }
      return this;
    }

    ApexAuthenticationCall set(int index, String value) throws SQLException {
      if (stmt != null) {
        stmt.setString(index, value);
      }
      return this;
    }

    /**
     * Skipped when there is no array helper as well as when there is no statement.
     */
    ApexAuthenticationCall set(int index, String[] values) throws SQLException {
      if (stmt != null && arrays != null) {
        arrays.setStringArray(index, values);
      }
      return this;
    }

  }

}
