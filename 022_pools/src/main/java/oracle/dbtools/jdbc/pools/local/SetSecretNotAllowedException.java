/*
 * Translatable exception whose SET_SECRET_NOT_ALLOWED message is filled with the shell forms of
 * the "config set" and "config secret" commands for the given request.
 */
package oracle.dbtools.jdbc.pools.local;

import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;

public class SetSecretNotAllowedException extends TranslatableExceptionBase {

	private static final long serialVersionUID = 6882297898157978389L;

	protected SetSecretNotAllowedException(CommandLineInterface.Request request, ConfigurationSetting setting) {
		super(JDBCPoolMessages.from("SET_SECRET_NOT_ALLOWED", request.shell("config", "set"), request.shell("config", "secret")));
	}

}
