/*
 * Wraps the JDK default thread factory, prefixing each thread's name and marking it as a daemon.
 * This makes sync threads identifiable by pool and means they never keep the JVM alive on their
 * own.
 */
package oracle.dbtools.rt.resource.templates.cache.sync;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class NamedThreadFactory implements ThreadFactory {
  @Override
  public Thread newThread(Runnable r) {
    Thread thread = target.newThread(r);
    String existing = thread.getName();
    // For example, prefix mypool-cache-sync and default name pool-2-thread-1 give
    // mypool-cache-sync-pool-2-thread-1.
    String modified = namePrefix + "-" + existing;
    thread.setName(modified);
    thread.setDaemon(true);
    return thread;
  }
  
  NamedThreadFactory(String namePrefix) {
    this.namePrefix = namePrefix;
    this.target = Executors.defaultThreadFactory();
  }
  
  //
  // fields
  //
  private final String namePrefix;
  private final ThreadFactory target;
}
