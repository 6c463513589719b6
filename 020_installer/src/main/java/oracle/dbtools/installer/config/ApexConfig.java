/*
 * Converts a legacy APEX properties file into the "defaults" and "apex" configurations and returns
 * them merged with the existing ones. Both `migrate` overloads return null when there is nothing
 * to read. Each key is renamed first: the "apex." prefix is removed unless the key is listed in
 * KEEP_APEX_PREFIX. Then "db.username" goes to the "apex" builder and every other key goes to the
 * defaults builder. Both builders are seeded from the existing configurations before any legacy
 * key is added.
 */
package oracle.dbtools.installer.config;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.SortedProperties;

abstract class ApexConfig {

    private ApexConfig() {}

    /**
     * Returns null when the file does not exist. Otherwise it loads the file and hands it to the
     * Properties overload.
     */
    static Configurations migrate(File apexConfig, Configurations confs) throws IOException {
        if (apexConfig.exists()) {
            SortedProperties oldProps = new SortedProperties();
            ConfigFiles.load(oldProps, apexConfig);
            return migrate(oldProps, confs);
        } else {
            return null;
        }
    }

    static Configurations migrate(Properties apexConfig, Configurations confs) {
        if (apexConfig == null) {
            return null;
        }

        // The defaults builder must exist before the "apex" builder, because "apex" compares or
        // forwards its values against it. If at most one configuration exists, "apex" is in push
        // mode, so its seeded entries other than db.username move into defaults.
        ConfigurationBuilder defaults = ConfigurationBuilder.defaults(confs);
        ConfigurationBuilder apex = ConfigurationBuilder.builder(defaults, confs, "apex");


        for (Object key : apexConfig.keySet()) {
            String name = (String)key;
            String value = apexConfig.getProperty(name);
            String newName;

            if ( KEEP_APEX_PREFIX.contains(name) ) {
                newName = name;
            } else {
                // For example, "apex.db.port" becomes "db.port". Keys in KEEP_APEX_PREFIX such as
                // "apex.docTable" keep their name.
                newName = name.substring(OLD_PREFIX.length());
            }
            if ("db.username".equals(newName)) {
                apex.add(newName, value);
            } else {
                defaults.add(newName, value);
            }
        }

        // Starts from the existing configurations, so any named configuration not replaced here
        // stays in the result.
        ConfigurationsBuilder updatedConfs = ConfigurationsBuilder.builder(confs);
        updatedConfs.configuration("defaults", defaults.build());
        updatedConfs.configuration("apex", apex.build());
        return updatedConfs.build();
    }

    // these keys keep the apex prefix
    private static final List<String> KEEP_APEX_PREFIX = Arrays.asList(new String[] {"apex.docTable", "apex.excel2collection",
            "apex.excel2collection.name","apex.excel2collection.onecollection", "apex.excelcollection.useSheetName",
            "apex.log.enable","apex.log.procedure","apex.extensions"});
    private static final String OLD_PREFIX = "apex.";
}
