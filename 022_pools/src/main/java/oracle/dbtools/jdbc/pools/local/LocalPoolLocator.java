package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Callable;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.AtomicLoader;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.DataSourceConfigurator;
import oracle.dbtools.jdbc.pools.JDBCPoolFilter;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;

public class LocalPoolLocator implements JDBCPoolLocator {

  // The in-memory representation of the configuration, if any.
  // Note that this is a lazily loaded configuration.
  private final AtomicLoader<LocalPoolConfiguration> conf;

  // A unique identifier for the DataSource managed by the pool.
  private transient final DataSourceIdentifier id;

  // A loader for the configuration. This is wrapped by
  // AtomicLoader.
  private final ConfigurationLoader loader;

  // Local resource modules for this locator.
  private final transient LocalResourceModules localModules;

  // Root folder (path) for this object.
  private final Path poolFolder;

  // The name of this object.
  private final String poolName;
  
  private final Wallets wallets;

  // The configuration file for a pool.
  private static final String POOL_CONF_FILE = "pool.xml";

  public LocalPoolLocator(Configuration globalSettings, Wallets wallets, LocalResourceModules  localModules, Path poolFolder) {
    this.localModules = localModules;
    this.poolFolder = poolFolder;
    // The pool name is the folder's last segment lowercased, so folders "Sales" and "sales" yield
    // the same identifier.
    this.poolName = poolFolder.getFileName().toString().toLowerCase();
    DataSourceIdentifier poolIdentifier = DataSourceIdentifier.builder(poolName).poolType(PoolType.LOCAL).build();
    this.id = poolIdentifier;
    this.wallets = wallets;
    this.loader = new ConfigurationLoader(wallets, poolFolder, globalSettings);
    // Wrapping the loader defers reading pool.xml and the wallet until the first conf() call, not
    // construction.
    this.conf = new AtomicLoader<LocalPoolConfiguration>(loader);
  }

  @Override
  public Configuration conf() {
    // The first call reads pool.xml and the wallet; an IOException from the loader surfaces here
    // rather than in the constructor.
    return conf.get();
  }

  public Optional<DataSourceConfigurator> configurator() {
    return Optional.<DataSourceConfigurator>of(conf.get());
  }
  
  @Override
  public DataSourceIdentifier id() {
    return id;
  }

  /**
   * True if the folder that this locator represents is a pool folder, false
   * otherwise.
   */
  public boolean isPoolFolder() {
    return isPoolFolder(poolFolder);
  }

  /**
   * The name of this locator/object.
   */
  public String name() {
    return poolName;
  }

  @Override
  public JDBCPoolFilter poolFilter() {
    // With no resource modules, as when LocalPoolSettings builds a locator, the pool gets
    // JDBCPoolFilter.NONE and no local privileges or modules.
    return localModules == null ? JDBCPoolFilter.NONE : localModules.filter(poolFolder);
  }

  @Override
  public String toString() {
    return "LocalPoolLocator [id=" + id + ", poolFolder=" + poolFolder + "]";
  }

  /**
   * Unlike conf(), this rereads pool.xml on every call and does not merge in the global settings,
   * so it shows only what the pool file itself holds.
   */
  Configuration poolSpecificSettings() throws IOException {
    Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
    ConfigurationMap conf = ConfigurationMap.read(ucpConfigurationFile);
    Wallet wallet = wallets.read(poolFolder);
    return new LocalPoolConfiguration(conf, wallet);
  }

  /**
   * Remove a setting from this pool's configuration.
   */
  public void remove(String name) throws IOException {
    Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
    ConfigurationMap conf = ConfigurationMap.read(ucpConfigurationFile);
    // Read, modify and write run with no locking, so concurrent set or remove calls on one pool
    // can overwrite each other's change.
    write(conf.modify().remove(name).build(), ucpConfigurationFile);
  }
  
  /**
   * Set a setting to a value in this pool's configuration.
   */
  public void set(String name, String value) throws IOException {
    Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
    ConfigurationMap conf = ConfigurationMap.read(ucpConfigurationFile);
    // The change goes to pool.xml only; a conf() already loaded keeps its old merged values.
    write(conf.modify().add(name, value).build(), ucpConfigurationFile);
  }
  
  private void write(ConfigurationMap settings, Path path) throws IOException {
    try (OutputStream out = Files.outputStream(path)) {
      try (InputStream in = settings.asInputStream()) {
        IOStreamsProvider.getInstance().copy(in, out);
      }
    }
  }

  /**
   * Returns true if the provided folder (given as a Path) is a local pool
   * folder, and false otherwise.
   */
  static boolean isPoolFolder(Path path) {
    Path ucpConfigurationFile = path.resolve(POOL_CONF_FILE);
    // A folder counts as a pool only if pool.xml is a regular file; a directory named pool.xml
    // does not qualify.
    return java.nio.file.Files.isRegularFile(ucpConfigurationFile);
  }

  /**
   * Global settings are added first and the pool's own settings second, so for a key set in both,
   * the pool value is meant to win, for example global db.port 1521 and pool db.port 1522 give
   * 1522.
   */
  private static ConfigurationMap merge(Configuration globalSettings, ConfigurationMap conf) {
    ConfigurationMap merged = conf.modify()
       .clear()
       .add(globalSettings)
       .add(conf)
       .build();
    return merged; 
  }
  
  /**
   * Callable handed to AtomicLoader; it runs on the first conf() call and its result is reused
   * afterwards.
   */
  private static final class ConfigurationLoader implements Callable<LocalPoolConfiguration> {

    private final Configuration globalSettings;
    private final Path poolFolder;
    private final Wallets wallets;

    private ConfigurationLoader(Wallets wallets, Path poolFolder, Configuration globalSettings) {
      this.wallets = wallets;
      this.poolFolder = poolFolder;
      this.globalSettings = globalSettings;
    }

    @Override
    public LocalPoolConfiguration call() throws IOException {
      Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
      ConfigurationMap conf = ConfigurationMap.read(ucpConfigurationFile);
      ConfigurationMap merged = merge(globalSettings, conf);
      Wallet wallet = wallets.read(poolFolder);
      return new LocalPoolConfiguration(merged, wallet);
    }

  }

}
