/*
 * Thrown by ConfigurationContext's builder when config.required is true and no configuration
 * location was given. The message names the missing setting, the command that sets it and the
 * product.
 */
package oracle.dbtools.conf;

import oracle.dbtools.common.CommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.version.Version;

/**
 * Exception used to signal that a configuration value is required and was not
 * specified.
 */
public class ConfigurationNotSpecifiedException extends UnrecoverableException {

	private static final long serialVersionUID = 1707882129812716463L;

	protected ConfigurationNotSpecifiedException(final Version version) {

		// Placeholders: {0} is the config.dir property name, {1} the product abbreviation, {2} the
		// command name and {3} the product name. The English text is the default for key
		// ConfigDir.0.
		super(new TranslatableMessage(CommonMessages.class, "ConfigDir.0", //
				"No value for the {0} setting was found. Before deploying {1}.war please configure the {0} setting using the {2} command, for example: java -jar {1}.war {2} /path/to/configuration/folder. {3} will not function until this setting has been configured.", //
				new Object[] { //
						ConfigurationContext.CONFIG_DIR_PROP, //
						version.getProductAbbreviation(), //
						"configdir", //
						version.getProductName() //
				}));
	}
}
