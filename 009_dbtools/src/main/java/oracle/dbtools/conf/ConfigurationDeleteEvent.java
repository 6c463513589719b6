/*
 * Event with the CONFIGURATION_DELETE kind for the named configuration.
 */
package oracle.dbtools.conf;

public class ConfigurationDeleteEvent extends ConfigurationEvent {

	public ConfigurationDeleteEvent(final String configurationName) {

		super(Kind.CONFIGURATION_DELETE, configurationName);
	}
}
