package oracle.dbtools.common.util;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import oracle.dbtools.common.UnrecoverableException;

/**
 * An atomic loader for a value of an object of type T given a callable that
 * loads it for the first time.
 */
public class AtomicLoader<T> {
  /**
   * Create a loader for a value of an object of type T given a callable that
   * loads it for the first time.
   * 
   * @param loader callable that will load the object the first time it is
   *               created.
   */
  public AtomicLoader(Callable<T> loader) {
    this.loader = loader;
    value = new AtomicReference<T>();
  }

  /**
   * Get the value of type T, loading it as required.
   * 
   * @return the object that was loaded
   */
  public T get() {
    // This is double-checked loading. The lock is taken only while nothing has been published, and
    // a null result from the loader leaves the value unloaded, so it is retried later.
    T value = this.value.get();
    if (value == null) {
      // The lock is the loader itself, so all AtomicLoaders sharing one Callable are serialized
      // together.
      synchronized (loader) {
        try {
          value = this.value.get();
          if (value == null) {
            T loaded = loader.call();
            if (this.value.compareAndSet(null, loaded)) {
              value = loaded;
            } else {
              value = this.value.get();
            }
          }
        } catch (RuntimeException e) {
          value = this.value.get();
          if (value == null) {
            throw e;
          }
        } catch (Exception e) {
          value = this.value.get();
          if (value == null) {
            throw UnrecoverableException.unrecoverable(e);
          }
        }
      }
    }
    return value;
  }

  /**
   * Returns true if the object has been loaded.
   * 
   * @return true if and only if the object has been loaded.
   */
  public boolean isLoaded() {
    return value.get() != null;
  }

  // Callable that returns a value of type T when invoked
  private final Callable<T> loader;

  // Atomic reference to a value of type T
  private final AtomicReference<T> value;
}
