package oracle.dbtools.common.config.db;

import com.google.common.cache.CacheLoader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.wallet.CredentialStore;
import oracle.dbtools.common.wallet.DelegatingCredentialStore;
import oracle.dbtools.common.wallet.PrefixedCredentialStore;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.CredentialConfiguration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Loads a configuration (hierarchically stacked) for either a database pool or for a specific database service
 * (within the database pool).
 */
final class ConfigurationLoader extends CacheLoader<DataSourceIdentifier, Configuration> {

  private final Path defaultsPath;

  private final Log log;

  private final Path poolFolder;

  private final boolean resourceTemplatesEnabled;

  private final Wallet wallet;
  
  ConfigurationLoader(Log log, Path defaultConf, Path poolFolder, Wallet wallet, boolean resourceTemplatesEnabled) {
    this.log = log;
    this.poolFolder = poolFolder;
    this.defaultsPath = defaultConf;
    this.wallet = wallet;
    this.resourceTemplatesEnabled = resourceTemplatesEnabled;
  }

  @Override
  public Configuration load(DataSourceIdentifier identifier) throws IOException {
    // A service-level identifier is reduced to its pool, so the pool XML file is shared by every
    // service in that pool; the original service name is still read from identifier below.
    DataSourceIdentifier id = identifier.poolIdentifier();
    String confName = id.poolType().poolName(id.pool());
    /*
     * Start with base defaults
     */
    Path poolConf = poolFolder.resolve(confName + ".xml");

    // Both files must exist: load(Path) throws NoSuchFileException for a missing defaults or pool
    // file, so the cache entry fails rather than loading partial settings.
    Map<String, String> defaults = load(defaultsPath);
    Map<String, String> poolSettings = load(poolConf);
    // Insertion order keeps the defaults first; putAll then lets any key in the pool file replace
    // the default of the same name.
    Map<String, String> merged = new LinkedHashMap<>(defaults);
    // Put the pool overrides over.
   merged.putAll(poolSettings);

    /* 
     * Resolve and load external wallet archive file path.
     */
    Path walletArchivePath = null;
    // The path is resolved against the parent of the pool folder, so a relative value is relative
    // to the configuration root, not to the pool folder.
    if (merged.containsKey("db.wallet.zip.path"))
      walletArchivePath = poolFolder.getParent().resolve(merged.get("db.wallet.zip.path"));
    if (walletArchivePath != null) {
      if (Files.isRegularFile(walletArchivePath)) {
        try (InputStream contents = Files.newInputStream(walletArchivePath)){
          byte[] bytes = IOStreamsProvider.getInstance().asByteArray(contents);
          String encoded = Base64.getEncoder().encodeToString(bytes);
          // The archive is inlined as Base64 under db.wallet.zip; a read failure is only logged,
          // leaving any db.wallet.zip already present in the settings.
          merged.put("db.wallet.zip",encoded);
        } catch (IOException e) {
          log.severe(e);
        }
      } else { 
        if (Files.isDirectory(walletArchivePath)) {
            log.severe("External wallet archive path must be a zip archive: " + walletArchivePath.toString());
        }
        else 
          log.severe("External wallet archive path not found: " + walletArchivePath.toString());
      }
    }
    // The path key is always dropped, even when the archive was loaded or missing, so only the
    // encoded contents reach the configuration.
    merged.remove("db.wallet.zip.path");
    
    /*
     * See if we need to be using the service name in order to connect.
     */
    boolean hasServiceNameSuffix = merged.containsKey("db.serviceNameSuffix");

    /*
     * Get the service name off the id. to keep JDBC happy if its from CDB then it will not have a name, e.g. this
     * coping will all be from <poolname>@
     */
    String serviceName = identifier.service();
    // db.servicename is overridden only when a suffix is configured and the identifier names a
    // service; otherwise the pool's own setting stands.
    if (hasServiceNameSuffix && serviceName != null) {
      merged.put("db.servicename", serviceName);
    }

    if (resourceTemplatesEnabled) {
      merged.put("resource.templates.enabled", "true");
    }
    
    ConfigurationMap conf = ConfigurationMap.from(merged);
    /*
     * Create an object that will retrieve any secret settings from the wallet in the stack.
     */
    if (wallet != null) {
      // The else branch is only reached when serviceName is null, so its serviceName test always
      // picks poolSpecific.
      boolean isServiceSpecific = serviceName != null;
      String serviceSpecificPrefix = identifier.toString();
      if (isServiceSpecific) {
        // Service-specific secrets are looked up under the full identifier prefix only, with no
        // fallback to pool or unprefixed wallet entries.
        CredentialStore secrets = PrefixedCredentialStore.prefix(wallet, serviceSpecificPrefix);
        CredentialConfiguration secure = CredentialConfiguration.from(conf, secrets, SECRET_CONF_SETTINGS);
        return secure;
      } 
      else {
        DataSourceIdentifier poolOnly = id.modify().service(null).build();
        // Unprefixed wallet entries come first in the delegation, then entries prefixed with the
        // pool-only identifier.
        CredentialStore poolSpecific =
            DelegatingCredentialStore.delegate(wallet, PrefixedCredentialStore.prefix(wallet, poolOnly.toString()));
        CredentialStore secrets = serviceName == null ? poolSpecific :
            DelegatingCredentialStore.delegate(poolSpecific, PrefixedCredentialStore.prefix(wallet, serviceSpecificPrefix));
        CredentialConfiguration secure = CredentialConfiguration.from(conf, secrets, SECRET_CONF_SETTINGS);
        return secure;
      }
    }
    else {
      // Without a wallet, secret settings such as db.password are read as plain values from the
      // merged files.
      return conf;
    }
  }

  /**
   * Properties are read into a SortedProperties, so the returned map is ordered by key rather than
   * by file order.
   */
  private Map<String, String> load(Path resource) throws IOException {
    SortedProperties props = new SortedProperties();
    if (Files.exists(resource)) {
      ConfigFiles.load(props, resource);
      return Maps.asMap(props);
    }
    throw new NoSuchFileException(resource.toString());
  }

  /**
   * Only these keys are resolved through the credential store when a wallet is present.
   */
  private final static Set<String> SECRET_CONF_SETTINGS = Immutables //
      .<String>sets().builder() //
      .ordering(Ordering.SORTED) //
      .add("db.password") //
      .add("security.crypto.enc.password") //
      .add("security.crypto.mac.password") //
      .build();

}
