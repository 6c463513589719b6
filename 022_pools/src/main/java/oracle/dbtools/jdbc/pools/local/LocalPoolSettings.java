/*
 * Applies command-line configuration changes to one local pool. Plain settings go either to the
 * pool's pool.xml through LocalPoolLocator or to the global configuration through deps, and
 * secrets go to the pool folder's wallet. The settings map supplies the metadata, secure and
 * global, that decides where a value goes. Each method creates a fresh LocalPoolLocator with no
 * resource modules, so its lazily loaded configuration reflects the files at the time of the call.
 * Instances are normally obtained through builder, which validates the inputs first.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.ucp.DatabaseSpecifier;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;

public class LocalPoolSettings {
  
  private final LocalPoolConfigDependencies deps;
  private final Path poolFolder;

  private final Map<String,ConfigurationSetting> settings;
  
  private static final String CLI_CONFIG_INFO = "ords config info";
  private static final String CLI_CONFIG_SECRET = "ords config secret ";
  private static final String CLI_CONFIG_SET = "ords config set ";

  private static final String SECRET_VALUE_MASK = "******";
  
  public LocalPoolSettings(LocalPoolConfigDependencies deps, Map<String,ConfigurationSetting> settings, Path poolFldr) {
    this.deps = deps;
    this.settings = settings;
    // A null folder falls back to the dependency's default pool folder, so calling
    // Builder.poolFolder is optional.
    this.poolFolder = poolFldr != null ? poolFldr : deps.defaultPoolFolder();
  }

  public void updateSetting(String name, String value, boolean showNoChanges) throws Exception {
    ConfigurationSetting cfgSetting = settings.get(name);
    // A name missing from the settings map counts as not secret. Secure settings are rejected, and
    // the message names both the set and the secret commands.
    boolean isSecret = cfgSetting != null && cfgSetting.isSecure();
    
    if ( isSecret ) {
      final String arg1 = CLI_CONFIG_SET + name;
      final String arg2 = CLI_CONFIG_SECRET + name;
      throw new IllegalArgumentException(
          JDBCPoolMessages.from("SET_SECRET_NOT_ALLOWED", arg1, arg2).toString());
    }
    
    if(cfgSetting == null) {
      deps.log().warning(JDBCPoolMessages.from("LOCAL_POOL_CONFIG_UKNOWN_SETTING", name, CLI_CONFIG_INFO).toString());
    }
    
    // An unknown name is stored per pool. Only a known setting whose isGlobal is true reaches
    // deps.set.
    boolean isPoolSpecific = cfgSetting == null || !cfgSetting.isGlobal();
    LocalPoolLocator locator = new LocalPoolLocator(deps.globalSettings(), deps.wallets(), null, poolFolder);
    
    if (isPoolSpecific) {
      // locator.conf() is the global settings overlaid by pool.xml, so the current value may come
      // from the global layer. For example, with a global value of 20 and none in pool.xml,
      // setting 20 writes nothing and only logs if showNoChanges is true.
      String existingVal = locator.conf().get(name);
      // value must be non-null, because equals is called on it.
      if(!value.equals(existingVal)) {
        locator.set(name, value);
        deps.log().info(JDBCPoolMessages.format("LOCAL_POOL_CONFIG_SET_POOL_SPECIFIC_MESSAGE", name, value, locator.name()));
      }
      else if(showNoChanges) {
        deps.log().info(JDBCPoolMessages.format("LOCAL_CONFIG_NO_UPDATES", name, locator.name()));
      }
    }
    else {
      String existingVal = deps.globalSettings().get(name);
      if(!value.equals(existingVal)) {
        deps.set(name, value);
        deps.log().info(JDBCPoolMessages.format("LOCAL_POOL_CONFIG_SET_GLOBAL_MESSAGE", name, value));
      }
      else if(showNoChanges) {
        deps.log().info(JDBCPoolMessages.format("LOCAL_CONFIG_GLOBAL_NO_UPDATES", name));
      }
    }
    
  }
  
  public void updateSecret(String settingName,  String encrypted) throws IOException {
  
    LocalPoolLocator poolLocator = new LocalPoolLocator(deps.globalSettings(), deps.wallets(), null, poolFolder);
    String secretName = settingName;
    Wallet existing = deps.wallets().read(poolFolder);
    Wallet.Builder modified = existing == null ? Wallet.builder() : existing.modify();
    // A leading "@" is stripped before Passwords.comingIn, so "@x" and "x" store the same value.
    String password = encrypted.startsWith("@") ? encrypted.substring(1) : encrypted;
    boolean isDatabasePassword = "db.password".equals(secretName);
    
    if ( isDatabasePassword ) {
      
      Configuration conf = poolLocator.conf();
      DatabaseSpecifier fromConf = DatabaseSpecifier.from(conf);
      
      // The specifier comes from the configuration first. If the configuration yields none and the
      // existing wallet has exactly one service alias, that alias is used. For example, aliases
      // {A} give the specifier for A, while aliases {A, B} leave it null.
      DatabaseSpecifier specifier = fromConf == null && existing != null && existing.serviceAliases().size() == 1 ?
          DatabaseSpecifier.from(Iterables.first(existing.serviceAliases())) : fromConf; 
      
      if ( specifier == null ) {
        
        // The database specifier is unavailable from the configuration and/or the previously-saved
        // wallet so we'll simply set the password by its setting name.
        
        modified.set(secretName, Passwords.comingIn(password).toCharArray());
        
      } else {
        
        // When db.username is absent, the password is keyed to ORDS_PUBLIC_USER for that
        // specifier.
        String user = conf.get("db.username", "ORDS_PUBLIC_USER");
        modified.set(specifier, user, Passwords.comingIn(password).toCharArray());
        
      }
      
    } else {
      
      ConfigurationSetting setting = settings.get(settingName);
      
      // An unknown secret name is still stored; the warning is the only consequence.
      if(setting == null) {
        deps.log().warning(JDBCPoolMessages.from("LOCAL_POOL_CONFIG_UKNOWN_SETTING",settingName,CLI_CONFIG_INFO).toString());
      }
      
      modified.set(secretName, Passwords.comingIn(password).toCharArray());
      
    }
    
    // The whole rebuilt wallet is written back, and the log shows the mask instead of the secret.
    deps.wallets().write(poolFolder, modified.build());
    deps.log().info(JDBCPoolMessages.format("LOCAL_POOL_CONFIG_SET_POOL_SPECIFIC_MESSAGE",secretName,SECRET_VALUE_MASK,poolLocator.name()));
    
  }
  
  /**
   * Uses the same specifier choice and default user as updateSecret, so db.password is removed
   * under the key it was stored with, provided the configuration and wallet aliases have not
   * changed in between.
   */
  public void removeSecret( String settingName) throws Exception {
    
    LocalPoolLocator locator = new LocalPoolLocator(deps.globalSettings(), deps.wallets(), null, poolFolder);

    String secretName = settingName;
    boolean isDatabasePassword = "db.password".equals(secretName);
    
    Configuration conf = locator.conf();
    Wallet existing = deps.wallets().read(poolFolder);
    // When no wallet exists, an empty one is built, and the write still creates a wallet.
    Wallet.Builder modified = existing == null ? Wallet.builder() : existing.modify();
    
    if (isDatabasePassword) {
      
      DatabaseSpecifier fromConf = DatabaseSpecifier.from(conf);
      DatabaseSpecifier specifier = fromConf == null && existing != null && existing.serviceAliases().size() == 1 ?
          DatabaseSpecifier.from(Iterables.first(existing.serviceAliases())) : fromConf;
      
      if (specifier == null) {
        
        modified.remove(secretName);
        
      } else {
              
        String user = conf.get("db.username", "ORDS_PUBLIC_USER");
        modified.remove(specifier, user);
        
      }
      
    } else {
      
      modified.remove(secretName);
      
    }
    
    deps.wallets().write(poolFolder, modified.build());
    
  }
  
  /**
   * The settings are checked before deps, so when both are invalid the settings message is the one
   * thrown.
   */
  public static Builder builder(LocalPoolConfigDependencies deps, final Map<String,ConfigurationSetting> settings) throws Exception {
    if(settings == null || settings.isEmpty()) {
      throw new IllegalArgumentException("The configuration settings cannot be null or empty.");
    }
    else if(deps == null)
      throw new IllegalArgumentException("The dependencies cannot be null or empty.");
    
    return new Builder(deps, settings);
  }

  public static class Builder {
    
    private Path poolFldr;
    private final LocalPoolConfigDependencies deps;
    
    private final Map<String,ConfigurationSetting> settings;
    
    Builder(LocalPoolConfigDependencies deps, final Map<String,ConfigurationSetting> settings ) {
      this.deps = deps;
      this.settings = settings;
    }

    /**
     * Each build uses the folder set at that moment, which may be null and then falls back to the
     * default folder.
     */
    public LocalPoolSettings build() {
      return new LocalPoolSettings(deps, settings, poolFldr);
    }
    
    public Builder poolFolder(Path poolFldr) {
      this.poolFldr = poolFldr;
      return this;
    }

  }
  
  private static final Set<String> BASIC_CONN_SETTINGS = 
      Immutables.sets()
                .<String>builder()
                .add(Iterables.iterable("db.hostname","db.port","db.servicename","db.sid"))
                .build();
  
  private static final Set<String> CUSTOM_URL_CONN_SETTINGS = 
      Immutables.sets()
                .<String>builder()
                .add(Iterables.iterable("db.customURL"))
                .build();
  
  private static final Set<String> TNS_CONN_SETTINGS = 
      Immutables.sets()
                .<String>builder()
                .add(Iterables.iterable("db.tnsAliasName","db.tnsDirectory"))
                .build();

  /**
   * Union of the three connection-setting groups above plus db.connectionType and db.username.
   */
  private static final Set<String> CONN_SETTINGS = 
      Immutables.sets()
                .<String>builder()
                .add(BASIC_CONN_SETTINGS)
                .add(TNS_CONN_SETTINGS)
                .add(CUSTOM_URL_CONN_SETTINGS)
                .add("db.connectionType")
                .add("db.username")
                .build();

}
