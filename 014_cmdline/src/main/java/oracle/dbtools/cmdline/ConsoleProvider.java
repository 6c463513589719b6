package oracle.dbtools.cmdline;

import oracle.dbtools.common.util.Console;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeProvider;

/**
 * Provides the console of the process, null when it has none (input or output redirected).
 */
@Provides
class ConsoleProvider implements TypeProvider<Console> {

    @Override
    public Console get() {
        // Looked up on every call, and may be null.
        return Console.instance();
    }
}
