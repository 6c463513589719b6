/*
 * Describes a matched path template: its name, its pattern and its parameters, which have a
 * decoded and a raw variant.
 */
package oracle.dbtools.plugin.api.routes;

import oracle.dbtools.plugin.api.collections.MultiMap;

public abstract interface PathTemplateMatch {
	public abstract String name();

	public abstract String pattern();

	public abstract MultiMap<String, String> parameters();

	public abstract MultiMap<String, String> parameters(boolean decoded);
}
