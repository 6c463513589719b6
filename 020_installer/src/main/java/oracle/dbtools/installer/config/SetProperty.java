/*
 * Implements the "set-property" command, which writes one name/value pair into a stored
 * configuration. The configuration file is located by the same rules as in set-properties: the
 * conf option defaults to "defaults" and is lowercased, named configurations sit under conf/, and
 * defaults sits at the root. The existing contents are loaded, the single key is replaced or
 * added, and the whole set is saved. For names containing "password", a severe message is logged,
 * the value is still stored as given, and it is masked in the info log.
 */
package oracle.dbtools.installer.config;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/*
 * Set a property in a config file.
 */
@Provides
@Command(name = "set-property", description = @TranslatableText(type = SetupMessages.class, id = "SET_PROPERTY_DESCRIPTION"), options = @Option(name = "conf", description = @TranslatableText(type = SetupMessages.class, id = "SET_PROPERTY_CONF_OPTION")), arguments = { @Argument(name = "name", description = @TranslatableText(type = SetupMessages.class, id = "SET_PROPERTY_NAME")), @Argument(name = "value", description = @TranslatableText(type = SetupMessages.class, id = "SET_PROPERTY_VALUE")) })
public class SetProperty implements CommandProvider {

    // This is the root configuration folder that file locations are resolved against.
    private final File conf;

    @Inject
    SetProperty(@Named("conf-folder") Path conf) {
        this.conf = conf.toFile();
    }

    @Override
    public void execute(Map<String, Object> values) throws Exception {
        String confName = (String) values.get("conf");
        if (confName == null) {
            confName = "defaults";
        }
        confName = confName.toLowerCase();

        String name = (String) values.get("name");
        // The test is a case-insensitive substring match, so "db.Password" and "passwordHint" both
        // trigger the message. Execution continues afterwards.
        if (name.toLowerCase().indexOf("password") != -1) {
            LOG.severe(NO_PASSWORD.toString());
        }
        String value = (String) values.get("value");

        // Conf folder has no conf in path, only system defaults does
        File confFolder = Files.file(conf, "conf/");
        File existingFile = Files.file(confFolder, confName + ".xml");
        if ("defaults".equals(confName)) {
            // With folder /cfg, "apex" resolves to /cfg/conf/apex.xml, while "defaults" resolves
            // to /cfg/defaults.xml.
            existingFile = Files.file(conf, confName + ".xml");
        }
        Properties existing = new SortedProperties();
        // Loading first keeps every other key in the file when it is saved.
        ConfigFiles.load(existing, existingFile);

        // The value is stored as given, without the "@" encoding that set-properties applies, and
        // it replaces any earlier value.
        existing.put(name, value);

        ConfigFiles.save(existing, existingFile);
        // password values are masked in the log
        LOG.info("Modified: " + existingFile.getAbsolutePath() + ", setting: " + name + " = "
                + (name.toLowerCase().indexOf("password") != -1 ? "********" : value));

    }

    private static final Log LOG = Log.get(SetProperties.class);
    // The message is built once, with "setup-properties" as its only argument, and is reused on
    // every call.
    private static final Translatable NO_PASSWORD = new TranslatableMessage(SetupMessages.class,
            "SET_PROPERTY_NO_PASSWORD", "", new Object[] { "setup-properties" });
}
