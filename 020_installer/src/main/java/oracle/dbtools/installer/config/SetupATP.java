/*
 * Runs the ATP form of setup. It fixes a set of install parameters, generates random passwords for
 * the database users and gathers connection details. It then builds the defaults and pool
 * configurations with the wallet enabled and passes them through the REST, PL/SQL gateway, APEX
 * REST and feature steps, with silent mode forced for most of them. The result is persisted and
 * the schema installed inside one try block, and installParams is the shared map that every step
 * reads and writes.
 */
package oracle.dbtools.installer.config;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.config.MutableConfigurations;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;

public class SetupATP {

  public static void atpConf(Path war, MutableConfigurations confs, Map<String, Object> values,
      String poolName) {
    // Each call uses a fresh instance, which holds no state of its own.
    new SetupATP().atpConfig(war, confs, values, poolName);
  }

  private void atpConfig(Path war, MutableConfigurations confs, Map<String, Object> values,
      String poolName) throws InstallerException {

    // Only null falls back to "apex"; an empty name is lower-cased and used as given.
    String confName = poolName == null ? "apex" : poolName.toLowerCase();

    Map<String, String> installParams = SetupUtils.getInstallerParameters(war, values);
    boolean silentMode = InstallParams.isSilentMode(installParams);

    // Must run before the bequeath check; it sets bequeath.connect to "true" when unset, so the
    // connection prompt below is skipped unless the parameters say otherwise.
    setAtpDefaultValues(installParams);

    boolean useBequeath = "true".equals(installParams.get("bequeath.connect"));

    // Generate all the passwords
    generatePassword(installParams, "user.public.password");
    generatePassword(installParams, "user.apex.public.password");
    // The pool user is set to APEX_PUBLIC_USER, so the pool password is the one just generated for
    // that user.
    installParams.put("db.password",
    installParams.get("user.apex.public.password"));
    generatePassword(installParams, "user.apex.listener.password");
    generatePassword(installParams, "user.apex.restpublic.password");

    Configurations existing = confs;
    ConfigurationBuilder defaults = ConfigurationBuilder.defaults(existing);
    ConfigurationBuilder conf = ConfigurationBuilder.builder(defaults, existing, confName);

    Console console = Console.instance();

    if(!useBequeath) {
      SetupDBConn.databaseConf(console, installParams, silentMode);
    }

    // Connects as the privileged user and may fill installParams before the db.* values are copied
    // into the pool configuration below.
    schemaParams(console, installParams);

    // A suffix without a leading dot gets one, so "example" becomes ".example"; null or empty
    // values are stored unchanged.
    String dbServiceNameSuffix = installParams.get("db.serviceNameSuffix");
    if (!NullOrEmpty.nullOrEmpty(dbServiceNameSuffix)) {
      if (!dbServiceNameSuffix.startsWith(".")) {
        dbServiceNameSuffix = "." + dbServiceNameSuffix;
      }
    }

    conf.add("db.serviceNameSuffix", dbServiceNameSuffix);
    conf.add("db.hostname", installParams.get("db.hostname"));
    conf.add("db.port", installParams.get("db.port"));
    conf.add("db.servicename", installParams.get("db.servicename"));
    boolean useWallet = true;
    conf.add("conf.use.wallet", "true");
    conf.add("security.generate.token.enabled", "true");

    // The defaults and pool configurations are layered over the existing ones to form the input of
    // the steps below.
    ConfigurationsBuilder cb = ConfigurationsBuilder.builder(existing);
    cb.configuration("defaults", defaults.build());
    cb.configuration(confName, conf.build());
    Configurations basicConfs = cb.build();

    // Setup Restful Services
    Configurations ordsConfigs = SetupRest.restfulServicesConf(console, basicConfs, confName,
        installParams, false, true, silentMode);

    // Setup Plsql Gateway
    Configurations plsqlGatewayConf = SetupPlSqlGateway.plsqlGatewayConf(console, ordsConfigs,
        confName, installParams, true, true);

    // Setup apex rest services
    Configurations apexRestfulServicesConf = SetupApexRest.apexRestfulServicesConf(console,
        plsqlGatewayConf, confName, installParams, true, true);

    // Setup SDW
    Configurations fullConf = SetupFeature.featureConf(console, apexRestfulServicesConf, confName,
        installParams, true);

    // Persisting and installing share one try block, so the configuration is written even when the
    // install then fails; any exception other than InstallerException is wrapped.
    try {
      confs.update(fullConf);
      SchemaSetup.install(war, installParams);
    } catch (Exception e) {
      if (e instanceof InstallerException) {
        throw (InstallerException) e;
      } else {
        throw new InstallerException(e);
      }
    }
  }

  /**
   * pdb.open.asneeded and bequeath.connect are defaults that are kept when already set; every
   * other entry here overwrites the supplied value.
   */
  private void setAtpDefaultValues(Map<String, String> installParams) {

    if (NullOrEmpty.nullOrEmpty(installParams.get("pdb.open.asneeded"))) {
      installParams.put("pdb.open.asneeded", "true");
    }

    if (NullOrEmpty.nullOrEmpty(installParams.get("bequeath.connect"))) {
      installParams.put("bequeath.connect", "true");
    }

    //enable REST & APEX
    installParams.put("plsql.gateway.add", "true");
    installParams.put("rest.services.ords.add", "true");
    installParams.put("rest.services.apex.add", "true");

    installParams.put("db.serviceNameSuffix", "");
    installParams.put("db.username", "APEX_PUBLIC_USER");
    installParams.put("feature.sdw", "true");
    installParams.put("restEnabledSql.active", "true");
    installParams.put("database.api.enabled", "true");

    installParams.put("service.type", "atp");

    installParams.put("schema.tablespace.default", "-DEFAULT");
    installParams.put("schema.tablespace.temp", "-DEFAULT");
    installParams.put("user.tablespace.default", "-DEFAULT");
    installParams.put("user.tablespace.temp", "-DEFAULT");

    installParams.put("conf.use.wallet", "true");
    installParams.put("reset.passwords", "true");
    installParams.put("pdb.exclude", "PDB$SEED");
  }

  /**
   * Generate a random 25 character password containing upper case, lower case, special and
   * numeric characters, and store it in the map against the passed key.
   */
  private void generatePassword(Map<String, String> installParams, String key) {

    char[] upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    char[] lower = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    char[] numeric = "0123456789".toCharArray();
    char[] special = "~!@#$%^&*()_-+={}[]<>,.;?:|".toCharArray();
    char[] pwd = new char[25];

    Random random = new SecureRandom();

    // Positions 0-4 are uppercase letters, 5-9 lowercase, 10-14 from the 27 special characters and
    // 15-19 digits, so every password holds each class in that fixed order.
    for (int i = 0; i < 5; i++) {
      pwd[i] = upper[random.nextInt(upper.length)];
    }

    for (int i = 5; i < 10; i++) {
      pwd[i] = lower[random.nextInt(lower.length)];
    }

    for (int i = 10; i < 15; i++) {
      pwd[i] = special[random.nextInt(special.length)];
    }

    for (int i = 15; i < 20; i++) {
      pwd[i] = numeric[random.nextInt(numeric.length)];
    }

    // The last five characters come from all 89 characters: 26 lowercase, 10 digits, 27 special
    // and 26 uppercase.
    char[] combined = new StringBuilder(100).append(lower).append(numeric).append(special)
        .append(upper).toString().toCharArray();

    for (int i = 20; i < 25; i++) {
      pwd[i] = combined[random.nextInt(combined.length)];
    }

    installParams.put(key, String.valueOf(pwd));
    // Clears the char array; the String stored in the map still holds the value.
    Arrays.fill(pwd, '\000');
  }

  /**
   * The connection is closed by try-with-resources; when it is null or installer is "skip",
   * nothing is read from the database.
   */
  private void schemaParams(Console console, Map<String, String> installParams) {
    // Check schema status and extract existing values
    try {
      try (Connection con = UserConnect.privilegedUserConnect(console, installParams, true)) {
        if (con != null && !"skip".equals(installParams.get("installer"))) {
          String processType = CdbPdbSetup.getInstallOrUpgrade(con, installParams);
          LOG.fine("Processing type is " + processType);
          UserConnect.atpHostPortSrvcDomainName(con, installParams);
        }
      }
    } catch (Exception e) {
      if (e instanceof InstallerException) {
        throw (InstallerException) e;
      } else {
        throw new InstallerException(e);
      }
    }
  }  
  
  private final static Log LOG = Log.get(SetupATP.class);
}
