/*
 * Holds an event kind and the affected configuration's name, both fixed at construction.
 * Subclasses choose the kind, and the protected constructor limits direct creation to subclasses
 * and this package.
 */
package oracle.dbtools.conf;

/**
 * Base class for configuration events.
 */
public class ConfigurationEvent {

	/** Kind of configuration event. */
	public enum Kind {

		CONFIGURATION_CREATE, CONFIGURATION_DELETE, CONFIGURATION_MODIFY
	}

	protected ConfigurationEvent(final Kind kind, final String configurationName) {

		this.kind = kind;
		this.configurationName = configurationName;
	}

	public String configurationName() {

		return this.configurationName;
	}

	public Kind kind() {

		return this.kind;
	}

	private final String configurationName;

	private final Kind kind;
}
