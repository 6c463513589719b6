/*
 * Implements the setup command. It checks option combinations, then takes one of three paths: it
 * hands off to the ATP path, runs only the schema install or upgrade, or builds the full
 * configuration for the named pool. In the full path each Setup* step takes the Configurations
 * produced by the previous step and returns a new one. installParams is a shared map that earlier
 * steps may fill or change and later steps read. The finished configuration is written to confs
 * before any schema install runs, and the install parameters are saved when requested.
 */
package oracle.dbtools.installer.config;

import java.nio.file.Path;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.MutableConfigurations;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * The options declared here become the keys of the values map passed to execute; execute reads
 * each option without an argument as a Boolean.
 */
@Provides
@Command(
         name = "setup",
         description = @TranslatableText(
                                         type = SetupMessages.class,
                                         id = "DESCRIPTION"),
         options = { @Option(
                             name = "database",
                             description = @TranslatableText(
                                                             type = SetupMessages.class,
                                                             id = "DB_OPTION")),
                     @Option(
                             name = "parameterFile",
                             description = @TranslatableText(
                                                             type = SetupMessages.class,
                                                             id = "PARAMETERFILE")),
                     @Option(
                             name = "logDir",
                             description = @TranslatableText(
                                                             type = SetupMessages.class,
                                                             id = "INSTALL_LOGDIR")),
                     @Option(
                             name = "silent",
                             hasArgument = false,
                             description = @TranslatableText(
                                                             type = SetupMessages.class,
                                                             id = "SILENT_OPTION")),
                     @Option(
                             name = "configOnly",
                             hasArgument = false,
                             description = @TranslatableText(
                                                             type = SetupMessages.class,
                                                             id = "CONFIG_ONLY_OPTION")),
                     @Option(
                             name = "schemaOnly",
                             hasArgument = false,
                             description = @TranslatableText(
                                                             type = SetupMessages.class,
                                                             id = "SCHEMA_ONLY_OPTION")),
                     @Option(
                             name = "atp",
                             hasArgument = false,
                             description = @TranslatableText(
                                                             type = SetupMessages.class,
                                                             id = "ATP_OPTION")),
                     @Option(
                             name = "saveParameters",
                             hasArgument = false,
                             description = @TranslatableText(
                                                             type = SetupMessages.class,
                                                             id = "RECORD_OPTION")) })
public class Setup implements CommandProvider {

  /**
   * The file system path in which the ORDS WAR file is deployed.
   */
  private final Path          war;

  /**
   * This command can create, edit or remove one or more configurations based on the contents of <code>confs</code>.
   * Place any updated configurations in this object and it will be persisted, if successful.
   */
  private final MutableConfigurations confs;

  // Both collaborators are supplied by injection; war is the WAR path used for loading installer
  // parameters and for the schema install.
  @Inject
  Setup(MutableConfigurations confs, @Named("war") Path war) {
    this.confs = confs;
    this.war = war;
  }

  @Override
  public void execute(Map<String, Object> values) throws Exception {

    // argument checks
    validateOptions(values);

    // The pool name defaults to "apex" when --database is absent or empty and is lower-cased
    // otherwise, so "ORCL" and "orcl" address the same configuration.
    String confName = (String) values.get("database");
    confName = NullOrEmpty.nullOrEmpty(confName) ? "apex"
        : confName.toLowerCase();

    // An --atp run is handled completely by SetupATP and skips every step below.
    boolean atp = values.get("atp") != null ? (Boolean) values.get("atp") : false;
    if (atp) {
      SetupATP.atpConf(war, confs, values, confName);
      return;
    }

    // The installtype key is passed on only when the caller supplied it; otherwise null is passed.
    String modeTypeKey = values.containsKey("installtype") ? "installtype" : null;

    // Gather basic information
    Map<String, String> installParams = SetupUtils.getInstallerParameters(war, values, modeTypeKey);
    boolean silentMode = InstallParams.isSilentMode(installParams);

    // Do schema install/upgrade and finish.
    if (values.get("schemaOnly") != null ? (Boolean) values.get("schemaOnly") : false) {
      // A schema-only run installs or upgrades and returns before any configuration is touched.
      Schema.schemaInstallUpgrade(war, installParams, silentMode);
      return;
    }

    boolean configOnly = values.get("configOnly") != null ? (Boolean) values.get("configOnly")
        : false;
    boolean saveParameters = values.get("saveParameters") != null ? (Boolean) values
        .get("saveParameters") : false;
    Configurations existing = confs;
    boolean useWallet = false;
    // Taken before any step changes configuration, so it reflects the pools present at the start
    // of the run.
    boolean poolsAlreadyExist = checkPoolsExists(existing, confName);
    // Must run before the steps below because it overrides the REST, APEX and gateway flags that
    // they read.
    checkExadataSetup(installParams);

    Console console = Console.instance();

    // Setup config file (i.e. Database connection information)
    Configurations connConfs = SetupDBConn.databaseConf(console, existing,
        confName, installParams, silentMode);

    // Setup Restful Services
    Configurations ordsConfigs = SetupRest.restfulServicesConf(console, connConfs, confName,
        installParams, configOnly, false, silentMode);

    // Check schema
    boolean isInstallSchema = Boolean.valueOf(installParams.get("rest.services.ords.add"));
    // Schema parameters are gathered only when the schema install at the end of this method will
    // run.
    if (!configOnly && isInstallSchema) {
      SchemaSetup.schemaParams(console, installParams);      
    }

    // Setup Plsql Gateway
    Configurations plsqlGatewayConf = SetupPlSqlGateway.plsqlGatewayConf(console, ordsConfigs,
        confName, installParams, false, silentMode);

    // Setup apex rest services
    Configurations apexRestfulServicesConf = SetupApexRest.apexRestfulServicesConf(console,
        plsqlGatewayConf, confName, installParams, false, silentMode);

    // if rest.services.apex.add=true and
    // PlsqlGateway install/upgrade and db.username=APEX_PUBLIC_USER
    // then include apex rest config otherwise remove
    Configurations updatedApexRestPools = null;
    if (includeApexRestConfig(installParams)) {
      updatedApexRestPools = apexRestfulServicesConf;
    } else {
      updatedApexRestPools = SetupApexRest.removeApexRestConf(apexRestfulServicesConf, confName);
    }

    // if existing pools are present, update their database connection settings
    // and
    // if plsql gateway usage=false
    // then remove plsql gateway configuration
    Configurations updatedConf = null;
    // In both branches existing pools get their database connection settings updated; the branches
    // differ only in whether the PL/SQL gateway configuration is removed afterwards.
    boolean hasPlsqlGateway = Boolean.valueOf(installParams.get("plsql.gateway.add"));
    if (hasPlsqlGateway) {
      updatedConf = poolsAlreadyExist ? SetupDBConn.updateConfsDBConn(console,
          updatedApexRestPools, confName, installParams) : updatedApexRestPools;
    } else {

      Configurations updatedDBConn = poolsAlreadyExist ? SetupDBConn.updateConfsDBConn(console,
          updatedApexRestPools, confName, installParams) : updatedApexRestPools;

      updatedConf = SetupPlSqlGateway.removePlsqlGatewayConf(updatedDBConn, confName);
    }

    // Setup SDW
    Configurations sdwConf = SetupFeature.featureConf(console, updatedConf, confName, installParams,
        silentMode);

    // Setup global config
    Configurations fullConf = SetupGlobals.globalsConf(console, sdwConf, confName, installParams,
        silentMode);

    // Configuration is persisted before the schema install, so a failed install leaves the new
    // configuration in place.
    confs.update(fullConf);

    // Parameters are written after the configuration update and before the schema install.
    if (saveParameters) {
      InstallParams.writeInstallProperties(installParams);
    }

    // Do schema install/upgrade
    if (!configOnly && isInstallSchema) {
      // Any other exception is wrapped, so callers see only InstallerException from the install
      // step.
      try {
        SchemaSetup.install(war, installParams);
      } catch (Exception e) {
        if (e instanceof InstallerException) {
          throw (InstallerException) e;
        } else {
          throw new InstallerException(e);
        }
      }
    }
  }

  // For service.type "exadata" it forces REST and APEX services on and the PL/SQL gateway off,
  // overwriting whatever was supplied.
  private void checkExadataSetup(Map<String, String> installParams) {
    if ("exadata".equals(installParams.get("service.type"))) {
      installParams.put("rest.services.ords.add", "true");
      installParams.put("rest.services.apex.add", "true");
      installParams.put("plsql.gateway.add", "false");
    }
  }

  /**
   * if rest.services.apex.add=true and PlsqlGateway install/upgrade and db.username=APEX_PUBLIC_USER
   * (or exadata=true) then include apex rest config otherwise remove
   */
  private boolean includeApexRestConfig(Map<String, String> installParams) {
    // Example: rest.services.apex.add=true, plsql.gateway.add=true and
    // db.username=apex_public_user gives true, because the user comparison ignores case; with the
    // gateway off, the result is true only when the exadata parameter is "true".
    boolean include = false;
    if (Boolean.valueOf((installParams.get("rest.services.apex.add")))) {

      if (Boolean.valueOf(installParams.get("plsql.gateway.add"))
          && "APEX_PUBLIC_USER".equalsIgnoreCase(installParams.get("db.username"))) {
        include = true;
      } else if (Boolean.valueOf(installParams.get("exadata"))) {
        include = true;
      }
    }

    return include;
  }

  // Returns true when any of confName, confName_pu, confName_al or confName_rt exists; for apex
  // these are apex, apex_pu, apex_al and apex_rt.
  private boolean checkPoolsExists(Configurations existing, String confName) {
    boolean status = false;

    if (!existing.exists(confName) && !existing.exists(confName + "_pu")
        && !existing.exists(confName + "_al")
        && !existing.exists(confName + "_rt")) {
      status = false;
    } else {
      status = true;
    }
    return status;
  }

  // Counts options that may not be combined; --database counts only alongside --schemaOnly, so
  // --schemaOnly --database orcl yields 2 and an error listing both, while --configOnly alone
  // passes.
  private void validateOptions(Map<String, Object> values) throws InstallerException {
    StringBuilder optList = new StringBuilder();
    int cntOptions = 0;

    if (values.get("atp") != null ? (Boolean) values.get("atp") : false) {
      cntOptions++;
      optList.append("--atp ");
    }
    if (values.get("configOnly") != null ? (Boolean) values.get("configOnly") : false) {
      cntOptions++;
      optList.append("--configOnly ");
    }
    if (values.get("schemaOnly") != null ? (Boolean) values.get("schemaOnly") : false) {
      cntOptions++;
      optList.append("--schemaOnly ");
      // --database may not be combined with --schemaOnly
      if (values.containsKey("database")) {
        cntOptions++;
        optList.append("--database ");
      }
    }

    StringBuilder errmsg = new StringBuilder();
    if (cntOptions > 1) {
      errmsg.append(SetupMessages.format("ERR_MULTIPLE_OPTIONS", optList.toString())).append("\n");
    }

    // The message is non-empty only when the count exceeded one, so this is the only failure path.
    if (errmsg.length() > 1) {
      throw new InstallerException(errmsg.toString());
    }
  }
}
