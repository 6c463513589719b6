/*
 * Exposes the orapki command by handing its arguments to OraclePKITextUI.main, and returns 0
 * whenever main returns normally.
 */
package oracle.dbtools.cmdline;

import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.security.pki.textui.OraclePKITextUI;

/**
 * Command line interface of {@link OraclePKITextUI}
 */
@Provides
@Command(
	name = OraPKICommand.COMMAND_NAME,
	description = @TranslatableText(type = CommandMessages.class, id = "ORAPKI"),
	processArgs = true)
public class OraPKICommand implements CommandProvider {

	/**
	 * The annotation's name attribute refers to this constant, so the registered command name and
	 * the constant cannot drift apart.
	 */
	public static final String COMMAND_NAME = "orapki";
	
	@Override
	public int execute(String... args) throws Exception {
        OraclePKITextUI.main(args);
		return 0;
	}
}
