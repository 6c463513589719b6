/*
 * Prints the product name and the version, separated by one space, to the injected standard
 * output, then appends a newline in a separate call.
 */
package oracle.dbtools.cmdline;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Basic version command.
 */
@Provides
@Command(name = "version", description = @TranslatableText(type = CommandMessages.class, id = "VERSION"))
public class ORDSVersion implements CommandProvider {

    /**
     * Output goes to whichever Appendable is bound under the name stdout, rather than straight to
     * System.out.
     */
    @Inject 
    ORDSVersion(@Named("stdout") Appendable console) {
    	this.console = console;
    }
    
    @Override
    public void execute(Map<String,Object> env) throws Exception {
        this.console.append(Version.INSTANCE.getProductName() + ' ' + Version.INSTANCE.getVersion());
        this.console.append("\n");
    }
    
    private final Appendable console;
}
