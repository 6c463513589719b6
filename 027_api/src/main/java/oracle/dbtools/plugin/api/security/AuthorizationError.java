/*
 * Describes an authorization failure by its name, a translatable description and a URI.
 */
package oracle.dbtools.plugin.api.security;

import java.net.URI;

import oracle.dbtools.plugin.api.i18n.Translatable;

public abstract interface AuthorizationError {
	public abstract String name();

	public abstract Translatable description();

	public abstract URI uri();
}
