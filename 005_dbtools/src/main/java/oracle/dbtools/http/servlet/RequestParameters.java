package oracle.dbtools.http.servlet;

import oracle.dbtools.common.immutables.ImmutableMultiMap;

/**
 * A request whose query and form parameters are available as one multi-map.
 */
public interface RequestParameters {
	/**
	 * One name can carry several values, as a field can repeat.
	 */
	ImmutableMultiMap<String, String> parameters();
}
