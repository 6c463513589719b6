package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.sql.SQLException;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletArchive;
import oracle.dbtools.conf.ConfigurationBase;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.WalletAdaptor;
import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.jdbc.DataSourceConfigurator;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The settings of a local pool, with the secrets of the pool's wallet over them. A pool holding a
 * cloud wallet archive (<tt>db.wallet.zip</tt>) configures its data source from it.
 */
final class LocalPoolConfiguration extends ConfigurationBase implements DataSourceConfigurator {

  private final Configuration conf;

  LocalPoolConfiguration(ConfigurationMap settings, Wallet wallet) {
    // Lookups go through the wallet adaptor, so both plain and password gets see the wallet's
    // secrets over the settings; logging goes to the fallback log.
    this.conf = WalletAdaptor.from(FallbackLog.log(), settings, wallet);
  }

  @Override
  public String get(String name) {
    return conf.get(name);
  }

  @Override
  public String getPassword(String name) {
    return conf.getPassword(name);
  }

  @Override
  public Iterable<String> propertyNames() {
    return conf.propertyNames();
  }

  @Override
  public void configure(DataSourceBuilder<?> dataSourceBuilder) throws SQLException, IOException {
    // Without db.wallet.zip the builder is left as it is; with it, the archive named by that
    // setting configures the data source.
    String archive = conf.get("db.wallet.zip");
    if (archive != null)
      WalletArchive.read(archive).configure(dataSourceBuilder);
  }

}
