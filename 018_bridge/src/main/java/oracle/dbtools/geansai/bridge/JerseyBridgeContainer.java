/*
 * Hosts JAX-RS applications inside the dispatcher, each in its own Jersey ServletContainer keyed
 * by its ApplicationPath value. Startup fills the map with injected applications first and
 * ServiceLoader applications second, so an injected application keeps a path both sources claim.
 * canDispatch and service then look up the container by the first segment of the request's path
 * info, and shutdown destroys the registered containers. The map exists only after startup, so
 * startup must run before any dispatch or shutdown. Each container gets its own bindings that draw
 * Connection, Configuration and Log from the host's request scope.
 */
package oracle.dbtools.geansai.bridge;

import java.io.IOException;
import java.net.URI;
import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.dispatch.PriorityDispatchScore;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.ImmutableHttpServletRequest;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Bridge to support Geanie JAX-RS Applications within ORDS.
 */
@ApplicationScoped
@Provides({JerseyBridgeContainer.class, Lifecycle.class})
public class JerseyBridgeContainer implements Lifecycle {

    private final ServletContext ctx;
    private final Log log;
    // Assigned in startup and read by request threads. Being volatile makes the new map reference
    // visible across threads.
    private volatile Map<String,ServletContainer> servletContainerMap;
    private final Iterable<Application> providedApplications;
    private final Iterable<Application> serviceLoaderApplications;

    @Inject
    JerseyBridgeContainer(Log log, ServletContext ctx, Iterable<Application> providedApplications) {
        // The injected constructor adds applications found by ServiceLoader. The four-argument
        // constructor lets a caller supply both sources directly.
        this(log, ctx, providedApplications, getServiceLoaderApplications());
    }

    JerseyBridgeContainer(
        Log log,
        ServletContext ctx,
        Iterable<Application> providedApplications,
        Iterable<Application> serviceLoaderApplications)
    {
        this.log = log;
        this.ctx = ctx;
        this.providedApplications = providedApplications;
        this.serviceLoaderApplications = serviceLoaderApplications;
    }

    private static Iterable<Application> getServiceLoaderApplications() {
        if (runningInWebLogic()) {
            // Applications registered through META-INF/services are not loaded when running inside WebLogic.
            return Iterables.empty();
        }
        ServiceLoader<Application> serviceLoaderApplications = ServiceLoader.load(Application.class);
        return serviceLoaderApplications;
    }

    private static boolean runningInWebLogic() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // Detects WebLogic by comparing the package of the thread context class loader's class
        // with WLS_CLASSLOADERS_PACKAGE.
        return cl.getClass().getPackage().getName().equals(WLS_CLASSLOADERS_PACKAGE);
    }

    // Dispatches only requests whose first path segment is the path of a registered application.
    public DispatchScore canDispatch(ServletRequest request) {
        // Path info "/hr/emp" yields the key "hr", which matches only if an application registered
        // "hr". Shorter paths give a null key, and no null key is ever stored, so they do not
        // match. A match scores as a built-in resource with priority 0.
        if(!servletContainerMap.isEmpty() && (servletContainerMap.containsKey(getApplicationPath(request))))
            return new PriorityDispatchScore(DispatchableResourceType.BUILT_IN_RESOURCE, 0);
        else
            return DispatchScore.CANNOT_DISPATCH;
    }

    public void service(DispatchScore score, ServletRequest request, ServletResponse response) throws ServletException, IOException {
        String jerseyApplicationPath = getApplicationPath(request);
        // When no container exists for the key, the method returns without writing a response.
        ServletContainer jerseyApplication = servletContainerMap.get(jerseyApplicationPath);
        if(jerseyApplication != null) {
            try {
                UriRequest uriRequest = UriRequest.uriRequest((HttpServletRequest)request);
                // The trailing slash makes the base a directory-style URI, so Jersey matches
                // resource paths relative to the application segment.
                URI baseApplicationURI = uriRequest.getContextPathURI().resolve(jerseyApplicationPath+"/");
                URI requestURI = uriRequest.getURI();

                // The wrapper lets Jersey set request attributes on a request of an immutable
                // type. Any other request type fails the cast, and that exception is rethrown
                // through the catch below.
                jerseyApplication.service(
                    baseApplicationURI,
                    requestURI,
                    new MutableAttributesHttpServletRequest((ImmutableHttpServletRequest) request),
                    (HttpServletResponse) response
                );
            } catch (IOException | ServletException | RuntimeException e) {
                // Only an innermost cause of exactly DependencyNotInjectableException becomes a
                // not-found response. Every other failure is rethrown unchanged.
                if (isRootCause(DependencyNotInjectableException.class, e)) {
                    throw new NotFoundException(new Reason[0]);
                } else {
                    throw e;
                }
            }
        }
    }

    public void shutdown() {
        // Requires startup to have run, because the map is created there.
        for (ServletContainer servletContainer : servletContainerMap.values()) {
            if (servletContainer != null) {
                servletContainer.destroy();
            }
        }
    }

    public void startup() {
        // Both passes share usedApplicationPaths, so path uniqueness spans both sources and
        // injected applications take precedence.
        servletContainerMap = new HashMap<>();
        Set<String> usedApplicationPaths = new HashSet<>();
        addValidApplications(servletContainerMap, providedApplications, usedApplicationPaths);
        addValidApplications(servletContainerMap, serviceLoaderApplications, usedApplicationPaths);
    }

    private String getApplicationPath(ServletRequest request) {
        UriRequest uriRequest = UriRequest.uriRequest((HttpServletRequest)request);
        String pathInfo = uriRequest.getPathInfo();
        // The path info must start with '/' and contain a second '/'. "/hr/emp" gives "hr", while
        // "/hr" or "/" gives null, so a request for the bare application path is not dispatched.
        if (pathInfo != null && pathInfo.charAt(0) == '/' && pathInfo.indexOf('/', 1) != -1) {
            String key = pathInfo.substring(1, pathInfo.indexOf('/', 1));
            return key;
        }
        return null;
    }

    // Walks the cause chain to its last element and compares exact classes, so subclasses do not
    // match and the top-level exception itself is never tested. An exception with no cause gives
    // false.
    private boolean isRootCause(Class<? extends Throwable> expectedCause, Throwable exception) {
        Throwable cause = exception.getCause();
        while (cause != null) {
            Throwable next = cause.getCause();
            if (next == null) {
                return expectedCause.equals(cause.getClass());
            }
            cause = next;
        }
        return false;
    }

    private void addValidApplications(Map<String, ServletContainer> servletContainerMap,
                                      Iterable<Application> applications,
                                      Set<String> usedApplicationPaths)
    {
        // The try wraps the whole loop because a ServiceLoader iterator can throw
        // ServiceConfigurationError while advancing. Once that happens, the remaining applications
        // of this source are skipped.
        try {
            for (Application application : applications) {
                String applicationPath = getApplicationPath(application);
                if (validApplicationPath(applicationPath)) {
                    // Set.add returns false when the path is already taken, which keeps the first
                    // application registered for that path.
                    if (usedApplicationPaths.add(applicationPath)) {
                        servletContainerMap.put(applicationPath, getServletContainer(application));
                    } else {
                        // Only the first application bound to an application path is registered.
                        log.finest("The Application, " +
                            application.getClass().getName() +
                            ", has the same ApplicationPath, " +
                            applicationPath +
                            ", as an existing Application. It will not be registered.");
                    }
                } else {
                    // Reached when the annotation is missing, the path is restricted, or the path
                    // breaks the character rule. "hr" passes, while "/hr" and "hr/v1" fail.
                    log.finest("The Application, " +
                        application.getClass().getName() +
                        ", has an invalid ApplicationPath (" +
                        applicationPath +
                        "). It will not be registered");
                }
            }
        }catch(ServiceConfigurationError sce) {
            log.severe("JAX-RS Application is not configured and will not be loaded by ORDS.  No further Applications will be registered." + sce.getMessage());
            log.severe(sce);
        }
    }

    private ServletContainer getServletContainer(Application application) {
        ResourceConfig rc = ResourceConfig.forApplication(application);

        // Bind the request scoped factories on a per application basis.
        rc.register(new AbstractBinder(){
            // Each factory reads the host's locator from the current request, so resources receive
            // that request's Connection, Configuration and Log. Proxying is switched off, so the
            // real object is injected.
            @Override
            protected void configure() {
                // We do not allow proxies to be bound for provided classes.
                bindFactory(ConnectionFactory.class).to(Connection.class).proxy(false).in(RequestScoped.class);
                bindFactory(ConfigurationFactory.class).to(Configuration.class).proxy(false).in(RequestScoped.class);
                bindFactory(LogFactory.class).to(Log.class).proxy(false).in(RequestScoped.class);
            }
        });

        // Adds the forward-on-404 setting to the properties the application has.
        rc = configureForwardOnNotFound(rc);

        // The filter context-path parameter gets the bare application path, for example "hr".
        SyntheticFilterConfig filterConfig = SyntheticFilterConfig.builder("jersey_filter", ctx)
            .initParameter("jersey.config.servlet.filter.contextPath", getApplicationPath(application))
            .build();

        // If init throws, the error is only logged, and the container is still returned and
        // registered.
        ServletContainer servletContainer = new ServletContainer(rc);
        try {
            servletContainer.init(filterConfig);
        } catch (ServletException e) {
            log.severe(e);
        }
        return servletContainer;
    }

    private ResourceConfig configureForwardOnNotFound(ResourceConfig rc) {
        Map<String,Object> properties = new TreeMap<>();
        // addProperties merges this entry into the properties the application already supplied
        // rather than replacing them.
        properties.put("jersey.config.servlet.filter.forwardOn404", "true");
        rc.addProperties(properties);
        return rc;
    }

    /*
        Applications may not register under a path listed here.
    */
    private static final Set<String> RESTRICTED_PATHS = Immutables.sets().builder()
        .add(Iterables.iterable(
            "/"
        )).build();

    protected static String getApplicationPath(Application application) {
        // getDeclaredAnnotation reads only the application's own class, so an @ApplicationPath
        // declared on a superclass is not seen and the result is null.
        ApplicationPath applicationPath = application.getClass().getDeclaredAnnotation(ApplicationPath.class);
        if (applicationPath != null) {
            return applicationPath.value();
        } else {
            return null;
        }
    }

    private boolean validApplicationPath(String applicationPath) {
        // A path is accepted only if it is non-null, consists wholly of letters, digits, '_' or
        // '-', and is not in RESTRICTED_PATHS.
        if (applicationPath != null
         && applicationPath.matches(ALLOWED_PATH_CHARS)
         && !RESTRICTED_PATHS.contains(applicationPath))
        {
            return true;
        } else {
            return false;
        }
    }

    // String.matches tests the whole string, so no '/' or '.' may appear anywhere in an
    // application path.
    private static final String ALLOWED_PATH_CHARS = "[a-zA-Z0-9_-]+";
    private static final String WLS_CLASSLOADERS_PACKAGE = "weblogic.utils.classloaders";
}
