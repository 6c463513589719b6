/*
 * Exposes the mkstore command by handing its arguments straight to OracleSecretStoreTextUI.main.
 */
package oracle.dbtools.cmdline;

import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.security.pki.OracleSecretStoreTextUI;

/**
 * Command line interface of {@link OracleSecretStoreTextUI}
 */
@Provides
@Command(
	name = MkStoreCommand.COMMAND_NAME,
	description = @TranslatableText(type = CommandMessages.class, id = "MKSTORE"),
	processArgs = true)
public class MkStoreCommand implements CommandProvider {
	
	public static final String COMMAND_NAME = "mkstore";

	@Override
	public int execute(String... args) throws Exception {
		OracleSecretStoreTextUI.main(args);
		// Zero is returned whenever main returns normally, so failures reach the caller only as
		// exceptions thrown from main.
		return 0;
	}
}
