package oracle.dbtools.conf;

/**
 * Raised with the name of a configuration that has been modified.
 */
public class ConfigurationModifyEvent extends ConfigurationEvent {

	public ConfigurationModifyEvent(final String configurationName) {

		super(Kind.CONFIGURATION_MODIFY, configurationName);
	}
}
