/*
 * Abstract base that stores an immutable name and translatable description for package-local
 * subclasses.
 */
package oracle.dbtools.cmdline;

import oracle.dbtools.plugin.api.i18n.Translatable;

abstract class Describable {
	
	Describable(String name, Translatable description) {
		this.name = name;
		this.description = description;
	}
	
	public String name() {
		return name;
	}
	
	public Translatable description() {
		return description;
	}

	private final String name;
	private final Translatable description;
}
