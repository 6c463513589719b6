package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.conf.fs.LocalConfiguration;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * What local pools need from a configuration folder: its global settings, wallets and the
 * <tt>databases</tt> folder holding one folder per pool.
 */
@Provides
public class LocalPoolConfigDependencies {

  private final Log log;
  private final LocalConfiguration globalSettings;
  /**
   * Injected as the folder named conf-folder; the pools folders are resolved against it on each
   * call and need not exist.
   */
  private final Path configFolder;
  private final Wallets wallets;

  private static final String POOLS_FOLDER = "databases";
  private static final String DEFAULT_POOL = "default";

  @Inject
  public LocalPoolConfigDependencies(Log log, LocalConfiguration globalSettings, @Named("conf-folder") Path configFolder, Wallets wallets) {
    this.log = log;
    this.globalSettings = globalSettings;
    this.configFolder = configFolder;
    this.wallets = wallets;
  }

  public Log log() {
    return log;
  }

  public Configuration globalSettings() {
    return globalSettings;
  }

  public Wallets wallets() {
    return wallets;
  }

  /** The folder holding the pool folders. */
  public Path poolsFolder() {
    return configFolder.resolve(POOLS_FOLDER);
  }

  /** The folder of the pool named "default". */
  public Path defaultPoolFolder() {
    // For example a conf-folder of /conf gives /conf/databases/default.
    return poolsFolder().resolve(DEFAULT_POOL);
  }

  /** Set a global setting. */
  public void set(String name, String value) throws IOException {
    // Changes apply to the global settings that every local pool's configuration is read over, not
    // to a single pool.
    globalSettings.set(name, value);
  }

  /** Remove a global setting. */
  public void remove(String name) throws IOException {
    globalSettings.remove(name);
  }

}
