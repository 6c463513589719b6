/*
 * Priority values for resource dispatchers; CACHED is the largest int and STATIC is one below it.
 */
package oracle.dbtools.rest.resource;

public interface ResourceDispatcherPriority {

  public static final int STATIC = Integer.MAX_VALUE - 1;

  public static final int CACHED = Integer.MAX_VALUE;

}
