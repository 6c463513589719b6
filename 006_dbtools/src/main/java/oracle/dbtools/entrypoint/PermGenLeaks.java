package oracle.dbtools.entrypoint;

import java.lang.management.ManagementFactory;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.dbtools.common.util.Log;

/**
 * Defines best efforts to handle memory leaks that cause permgen space
 * exceptions.
 *
 * <p>Calls to these operations should be made prior to setting up or
 * tearing down a web application context.</p>
 *
 */
class PermGenLeaks
{

// Set up the application including system level resources that could
// cause memory leaks if not set up prior to creating the application.
static synchronized void setup()
{
  contextClassLoaderOffenders();
}

// Tear down the application including tearing down developer defined
// resources that could cause memory leaks if not torn down prior to
// destroying the application.
static synchronized void teardown()
{
  deregisterJDBCDrivers();
  deregisterMBeans();
}

// Apply the root class loader to the context class loader setup
// to eliminate references to the application from spawned threads.
private static void contextClassLoaderOffenders()
{
  // The current loader is restored in the finally block even if priming fails, so the calling
  // thread leaves with its own loader.
  final ClassLoader active = Thread.currentThread().getContextClassLoader();
  try {

    final ClassLoader root = rootClassLoader();

    // Classes primed while the root loader is the context loader keep their reference to that
    // loader instead of the application loader.
    Thread.currentThread().setContextClassLoader(root);
    documentBuilderFactory(root);
    jaasConfiguration(root);
  }
  finally {
    Thread.currentThread().setContextClassLoader(active);
  }
}

// Deregister JDBC drivers loaded by the application context class loader.
private static void deregisterJDBCDrivers()
{
  final Enumeration<Driver> drivers = DriverManager.getDrivers();
  while (drivers.hasMoreElements()) {
    final Driver driver = drivers.nextElement();
    // Only drivers whose class loader is the current context loader are removed. Teardown must
    // therefore run on a thread whose context loader is the application loader.
    if (isLoadedByWebApp(driver)) {
      try {
        // A failure for one driver is logged, and the loop goes on to the remaining drivers.
        DriverManager.deregisterDriver(driver);
      }
      catch (Throwable t) {
        LOG.fine(t);
      }
    }
  }
}

// Deregister MBeans using this application's class loader.
private static void deregisterMBeans()
{
  // MBeans are matched against the loader of this class, not the context loader that driver
  // removal uses.
  final ClassLoader webAppClassLoader = webAppClassLoader();

  try {
    // JVM-wide MBean server
    final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

    // Names of all mbeans within this JVM
    final Set<ObjectName> allMBeanNames = mBeanServer.queryNames(new ObjectName("*:*"), null);

    for (ObjectName objectName : allMBeanNames) {
      try {
        final ClassLoader mBeanClassLoader = mBeanServer.getClassLoaderFor(objectName);
        // An MBean is removed if its loader is the application loader or any child of it. An MBean
        // with a null loader is never removed.
        if (withinClassLoader(webAppClassLoader, mBeanClassLoader))
          mBeanServer.unregisterMBean(objectName);
      }
      catch (Throwable t) {
        LOG.fine(t);
      }
    }
  }
  catch (Throwable t) {
    // If the platform server cannot be reached or queried, nothing is unregistered, and teardown
    // still completes.
    LOG.fine(t);
  }
}

// Prime javax.xml.parsers.DocumentBuilderFactory
private static void documentBuilderFactory(ClassLoader root)
{
  try {
    final DocumentBuilderFactory docBuilder = DocumentBuilderFactory.newInstance();
    // Creating one builder forces the factory and parser classes to load now, under the root
    // loader.
    docBuilder.newDocumentBuilder();
  }
  catch (Throwable t) {
    LOG.fine("Failed to apply the javax.xml.parsers.DocumentBuilderFactory PermGen leak counter-measure");
    LOG.fine(t);
  }
}

// Determine if the specified object instance was loaded by
// the current context class loader.
private static boolean isLoadedByWebApp(final Object instance)
{
  return instance != null
      && instance.getClass().getClassLoader() == Thread.currentThread().getContextClassLoader();
}

// Prime javax.security.auth.login.Configuration using the root class loader
// to avoid memory leaks.
private static void jaasConfiguration(ClassLoader root)
{
  try {
    // The third argument, true, forces static initialisation, so it runs while the root loader is
    // the context loader.
    Class.forName("javax.security.auth.login.Configuration", true, root);
  }
  catch (Throwable t) {
    LOG.fine("Failed to apply the javax.security.auth.login.Configuration PermGen leak counter-measure");
    LOG.fine(t);
  }
}

// Get the root class loader within scope.
private static ClassLoader rootClassLoader()
{
  ClassLoader root = Thread.currentThread().getContextClassLoader();
  // This climbs to the topmost loader that has a null parent. It assumes the context loader itself
  // is not null.
  while (root.getParent() != null) {
    root = root.getParent();
  }
  return root;
}

// Get the class loader used to define this application.
private static ClassLoader webAppClassLoader()
{
  return PermGenLeaks.class.getClassLoader();
}

// Determine if one classloader is within the scope of another classloader.
private static boolean withinClassLoader(ClassLoader scope, ClassLoader classLoader)
{
  ClassLoader loader = classLoader;
  while (loader != null) {
    // Identity comparison: a loader counts as within its own scope.
    if (loader == scope) {
      return true;
    }
    loader = loader.getParent();
  }
  return false;
}

// The logger for this class.
private static final Log LOG = Log.get(PermGenLeaks.class);

}
