package oracle.dbtools.cmdline;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.inject.Named;

import oracle.dbtools.common.app.NamedDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Provides the location of the program's own archive (the jar, or the classes folder when run
 * from a build), whose <code>WEB-INF/web.xml</code> the commands read and modify.
 */
@Provides
abstract class Commands {

    @Named(NamedDependencies.WAR)
    private static final Path WAR = war();

    private static Path war() {
        try {
            return Paths.get(Commands.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
