/*
 * A type offered for injection whose injected constructor asks for the CommandProvider collection
 * and keeps none of it.
 */
package oracle.dbtools.cmdline;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
class AllCommands {

    @Inject
    AllCommands( Iterable<CommandProvider> _all) {
    }

}
