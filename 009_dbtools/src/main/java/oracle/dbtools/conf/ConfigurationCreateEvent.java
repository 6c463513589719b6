/*
 * Event with the CONFIGURATION_CREATE kind for the named configuration.
 */
package oracle.dbtools.conf;

public class ConfigurationCreateEvent extends ConfigurationEvent {

	public ConfigurationCreateEvent(final String configurationName) {

		super(Kind.CONFIGURATION_CREATE, configurationName);
	}
}
