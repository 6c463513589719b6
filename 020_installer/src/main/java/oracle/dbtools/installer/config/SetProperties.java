/*
 * Implements the "set-properties" command, which merges every entry of a properties file into one
 * stored configuration. The target configuration comes from the conf option (default "defaults",
 * lowercased). The existing file is loaded first, every entry from the source overwrites or adds a
 * key, and keys ending in ".password" are encoded before being stored. The merged set is saved
 * back and the changed names are logged. If the source file is missing, the error is only logged
 * and nothing is written.
 */
package oracle.dbtools.installer.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Set multiple properties in a config file based upon contents of a data file.
 */
@Provides
@Command(name = "set-properties", description = @TranslatableText(type = SetupMessages.class, id = "SET_PROPERTIES_DESCRIPTION"), options = @Option(name = "conf", description = @TranslatableText(type = SetupMessages.class, id = "SET_PROPERTIES_CONF_OPTION")), arguments = @Argument(name = "path", description = @TranslatableText(type = SetupMessages.class, id = "SET_PROPERTIES_PROP_FILE")))
public class SetProperties implements CommandProvider {

    // This is the root configuration folder; named configurations live in its conf/ subfolder.
    private final File conf;

    @Inject
    SetProperties(@Named("conf-folder") Path conf) { 
        this.conf = conf.toFile();
    }

    @Override
    public void execute(Map<String, Object> values) throws Exception {
        String confName = (String) values.get("conf");
        if (confName == null) {
            confName = "defaults";
        }
        // Lowercasing maps "Apex" and "apex" to the same file, conf/apex.xml.
        confName = confName.toLowerCase();

        String path = (String) values.get("path");
        File propsFile = Files.file(path);
        if (propsFile.exists()) {
            // Conf folder has no conf in path, only system defaults does
            File confFolder = Files.file(conf, "conf/");
            File existingFile = Files.file(confFolder, confName + ".xml");
            if ("defaults".equals(confName)) {
                // Only "defaults" sits at the root. For example, with folder /cfg, "apex" resolves
                // to /cfg/conf/apex.xml and "defaults" to /cfg/defaults.xml.
                existingFile = Files.file(conf, confName + ".xml");
            }
            Properties existing = new SortedProperties();
            // The existing file is loaded before the merge, so keys that are not in the source
            // file survive the save.
            ConfigFiles.load(existing, existingFile);

            Properties props = new SortedProperties();
            ConfigFiles.load(props, propsFile);
            for (String name : Iterables.transform(props.keySet(), Iterators.AS_STRING)) {
                String value = props.getProperty(name);
                if (isPassword(name)) {
                    // store passwords encoded with an "@" prefix; values already starting
                    // with "@" are kept as they are, a leading "!" is stripped first
                    if (!value.startsWith("@")) {
                        // For example, "secret" and "!secret" both become "@" plus
                        // Passwords.goingOut("secret"), while "@abc" is stored unchanged.
                        if (value.startsWith("!")) {
                            value = value.substring(1);
                        }
                        value = "@" + Passwords.goingOut(value);
                    }
                }
                // A source key that already exists replaces the stored value.
                existing.put(name, value);
            }

            ConfigFiles.save(existing, existingFile);
            LOG.info("Modified: " + existingFile.getAbsolutePath() + ", updated properties: "
                    + Iterables.join(props.keySet(), ", "));
        } else {
            // A missing source file is logged and execute returns normally, without throwing.
            LOG.severe(new FileNotFoundException(path));
        }
    }

    private static boolean isPassword(String name) {
        // The match is a case-sensitive suffix test: "db.password" counts as a password, while
        // "db.Password" and "password.db" do not.
        return name.endsWith(".password");
    }

    private static final Log LOG = Log.get(SetProperties.class);
}
