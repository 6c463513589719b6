/*
 * Collects the command classes the installer needs and runs a schema install through them. The
 * constructor scans every `CommandProvider` class from `Dependencies` and keeps those whose
 * `@Command` name is "installer", "setup", "schema" or "uninstall", giving a name-to-class map.
 * `installSchema` puts the "installer" class, install type "simple" and the given properties into
 * a value map. It then has the `Factory` create the "schema" command and runs it with those
 * values. Failures other than `InstallerException` are wrapped in one.
 */
package oracle.dbtools.installer;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.common.di.Dependencies;
import oracle.dbtools.common.di.Factory;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class InstallerProvider {
    private static final String INSTALLER_CMD = "installer";
    private static final String SCHEMA_CMD = "schema";
    private final Factory factory;
    /**
     * Holds at most one class per required name, and names never found are simply absent.
     */
    private final Map<String, Class<?>> commandTypes;
    
    /**
     * @param dependencies
     *            Dependencies providing the available command types
     * @param factory
     *            Factory to create commands from command types
     * @throws IllegalArgumentException
     *             Thrown if a command element is invalid.
     */
    @Inject
    InstallerProvider(final Dependencies dependencies, final Factory factory) {
        this.factory = factory;

        Iterable<Class<?>> commands = dependencies.providers(CommandProvider.class);
        Set<String> requiredCmds = new HashSet<String>(5);
        requiredCmds.add(INSTALLER_CMD);
        requiredCmds.add("setup");
        requiredCmds.add(SCHEMA_CMD);
        requiredCmds.add("uninstall");
        Maps.Builder<String, Class<?>> builder = Maps.builder(); 
        for (Class<?> command: commands) {
            Command metadata = command.getAnnotation(Command.class);
            // A provider without `@Command` aborts construction, but only if it is reached before
            // all four names are found.
            if (metadata == null) {
                throw new IllegalArgumentException("Error getting annotation for "
                    + command.getName());
            }
            
            String name = metadata.name();
            if (requiredCmds.contains(name)) {
                builder.add(name, command);
                // Removing the name makes the first class with that name win; later duplicates are
                // ignored.
                requiredCmds.remove(name);
            }
            
            // Once all four names are found the scan stops, so later providers are never checked
            // for annotations.
            if (requiredCmds.isEmpty()) {
                break;
            }
        }

        this.commandTypes = builder.build();
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void installSchema(final Properties props) throws Exception {
      // The class itself, not an instance, is passed to the schema command under "installer".
      Class<?> installerCommand = commandTypes.get("installer");
      Map<String, Object> requiredValues = (Map)oracle.dbtools.common.util.Maps.builder()
          .add("installer", installerCommand)
          .add("installtype", "simple")
          .add("installProps", props).build();

      try {
          CommandProvider provider = command("schema");
          provider.execute(requiredValues);
      } catch (Exception e) {
          // An `InstallerException` is rethrown as-is so that it is not wrapped twice.
          if (e instanceof InstallerException) {
              throw e;
          }
          throw new InstallerException(e);
      }
    }   
        
    private CommandProvider command(final String cmdName) {
        @SuppressWarnings("unchecked")
        Class<CommandProvider> type = (Class<CommandProvider> ) commandTypes.get(cmdName);

        CommandProvider provider = factory.newInstance(type);
        return provider;
    }
    
}
