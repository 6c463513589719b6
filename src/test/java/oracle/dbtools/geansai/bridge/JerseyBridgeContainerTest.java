/*
 * Starts and shuts down a JerseyBridgeContainer on a Jetty servlet context, passing it two
 * ready-made application instances. One is a plain Application that has only a constructor with an
 * argument; the other is a ResourceConfig subclass that sets a property. A proxy Log keeps the
 * first argument of every severe call, and the checks run after shutdown. No severe entry may be
 * logged, Jersey must have called getClasses on the given instance, and the configuration must
 * still hold its property.
 */
package oracle.dbtools.geansai.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.Test;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * The JAX-RS applications that the bridge registers at startup.
 */
class JerseyBridgeContainerTest {

    /** An application made with state of its own and no constructor without arguments. */
    @ApplicationPath("given")
    static class GivenApplication extends Application {
        /**
         * Each call of getClasses adds this instance's name, so the test can tell that Jersey
         * asked this very instance.
         */
        final List<String> asked = new ArrayList<>();
        private final String name;

        /**
         * This is the only constructor and it takes an argument, so the class cannot be made
         * through a no-argument constructor.
         */
        GivenApplication(String name) {
            this.name = name;
        }

        @Override
        public Set<Class<?>> getClasses() {
            asked.add(name);
            return Set.of();
        }
    }

    /** An application that is a configuration with a setting of its own. */
    @ApplicationPath("configured")
    static class ConfiguredApplication extends ResourceConfig {
        ConfiguredApplication(String name) {
            // Sets a ResourceConfig property, which the test reads back after shutdown.
            property("name", name);
        }
    }

    @Test
    void aProvidedApplicationIsUsedAsGiven() {
        List<Object> severe = new ArrayList<>();
        // Every Log method goes through this handler: severe calls record their first argument,
        // methods that return boolean answer false, and all other methods answer null.
        Log log = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] {Log.class}, (proxy, method, args) -> {
            if (method.getName().equals("severe")) {
                severe.add(args[0]);
            }
            return method.getReturnType() == boolean.class ? false : null;
        });
        // Jersey's filter init reads the URL mappings of the filter that the bridge names from the context
        ServletContextHandler context = new ServletContextHandler();
        FilterHolder filter = new FilterHolder(ServletContainer.class);
        filter.setName("jersey_filter");
        context.addFilter(filter, "/given/*", EnumSet.of(DispatcherType.REQUEST));
        GivenApplication application = new GivenApplication("mine");
        ConfiguredApplication configured = new ConfiguredApplication("ours");
        // Both applications are passed in as instances; the fourth argument is an empty list.
        JerseyBridgeContainer container = new JerseyBridgeContainer(log, context.getServletContext(),
                List.of(application, configured), List.of());
        container.startup();
        container.shutdown();
        // An empty list means neither startup nor shutdown logged anything as severe.
        assertEquals(List.of(), severe);
        assertTrue(application.asked.contains("mine"), "Jersey asked the given instance for its classes");
        assertEquals("ours", configured.getProperty("name"), "the given configuration keeps its setting");
    }
}
