package oracle.dbtools.cmdline;

import java.net.URL;

import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.entrypoint.SystemState;

/**
 * ShellCommand is the text used to run and re-run a command line shell tool.
 * 
 * If a container jar is provided, the command is <i>java -jar &lt;jar file name&gt;</i>.
 * Otherwise the system property named after this class is used
 *   e.g.    <i>-Doracle.dbtools.cmdline.ShellCommand=someexecutable</i>
 * and if that is not set, the product abbreviation is used.
 * 
 */
public class ShellCommand extends CharSequenceMixin {

    private static final String JAVA_DASH_JAR = "java -jar ";
    
    @SuppressWarnings("unused")
    private static final long serialVersionUID = -3633610309711392396L;

    private ShellCommand(CharSequence text) {
        super(text);
    }
    
    public static final ShellCommand from(SystemState system) {
        return from(system, (URL)null);
    }
    
    public static final ShellCommand from(SystemState system, URL container) {
        // With no container, the system property named after this class wins; when it is unset,
        // the product abbreviation is used.
        if (container == null) {
            String explicit =
                system.getProperties().getProperty(SHELL_SYSTEM_PROP, Version.INSTANCE.getProductAbbreviation());
            return new ShellCommand(explicit);
        } else {
            // Only the jar's file name is used, not its directory, so the command assumes it runs
            // from the jar's folder; for example, a jar at some path ending in x.jar gives "java
            // -jar x.jar".
            final String name = system.getPath(URIs.create(container.toExternalForm())).getFileName().toString();
            StringBuilder b = new StringBuilder(JAVA_DASH_JAR.length() + name.length());
            b.append(JAVA_DASH_JAR);
            b.append(name);
            return new ShellCommand(b);
        }
    }
    
    /**
     * Declared after its use in from(), which is fine because from() only runs once class
     * initialisation has finished.
     */
    private static final String SHELL_SYSTEM_PROP = ShellCommand.class.getName();
}
