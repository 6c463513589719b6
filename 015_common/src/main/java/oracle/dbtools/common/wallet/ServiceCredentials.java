/*
 * Exposes user names and passwords for normal, admin and CDB admin accounts as configuration
 * properties, and applies the normal user and password to a data source. Implementations supply
 * the six accessors, and the defaults map property names onto them.
 */
package oracle.dbtools.common.wallet;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.jdbc.DataSourceConfigurator;
import oracle.dbtools.plugin.api.conf.Configuration;

public interface ServiceCredentials extends Configuration, DataSourceConfigurator
{
  public static final String ADMIN_PASSWORD = "db.adminUser.password";
  public static final String ADMIN_USER = "db.adminUser";
  public static final String CDB_ADMIN_PASSWORD = "db.cdb.adminUser.password";
  public static final String CDB_ADMIN_USER = "db.cdb.adminUser";
  public static final String PASSWORD = "db.password";
  public static final String USER = "db.username";
  public char[] adminPassword();

  public String adminUser();

  public char[] cdbAdminPassword();

  public String cdbAdminUser();

  @Override
  public default void configure(final DataSourceBuilder<?> dataSourceBuilder) throws SQLException
  {
    final String user = user();
    final char[] password = password();
    // The builder is left untouched when both are null; otherwise both are set, even if one of
    // them is null.
    if(user != null || password != null){
      dataSourceBuilder.user(user);
      dataSourceBuilder.password(password != null ? new String(password) : null);
    }
  }

  @Override
  public default String get(final String name)
  {
    // Only user-name keys are answered here; password keys and unknown names give null, and
    // passwords are read through getPassword.
    switch(name){
    case USER:
      return user();
    case ADMIN_USER:
      return adminUser();
    case CDB_ADMIN_USER:
      return cdbAdminUser();
    default:
      return null;
    }
  }

  public default String getPassword(final String name)
  {
    // Starts as an empty array, so an unrecognised name falls through to return null.
    char[] secret = new char[0];

    try{
      switch(name){
      case PASSWORD:
        secret = password();
        break;
      case ADMIN_PASSWORD:
        secret = adminPassword();
        break;
      case CDB_ADMIN_PASSWORD:
        secret = cdbAdminPassword();
        break;
      }

      if(secret == null || secret.length == 0){
        return null;
      }
      else{
        return new String(secret);
      }
    }
    finally{
      // Runs in finally, so the array held in secret is zeroed whether the method returns or
      // throws; the returned String was copied before this.
      if(secret != null){
        Arrays.fill(secret, (char)0);
      }
    }
  }

  public default boolean hasAdmin()
  {
    // Both accessors must return non-null, and an empty password array still counts.
    return adminUser() != null && adminPassword() != null;
  }

  public default boolean hasCDBAdmin()
  {
    return cdbAdminUser() != null && cdbAdminPassword() != null;
  }

  public char[] password();

  @Override
  public default Set<String> propertyNames()
  {
    return PROPERTY_NAMES;
  }

  public String user();

  public static final Set<String> PROPERTY_NAMES = Iterables.asSet(Arrays.asList(ADMIN_PASSWORD, ADMIN_USER, CDB_ADMIN_PASSWORD, CDB_ADMIN_USER, PASSWORD, USER));
}
