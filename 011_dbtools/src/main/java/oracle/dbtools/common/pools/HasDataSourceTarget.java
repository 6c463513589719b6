package oracle.dbtools.common.pools;

/**
 * Common behavior of types that have (or represent) a {@link DataSourceTarget} instance.
 */
public interface HasDataSourceTarget {

  /**
   * The target this object has or stands for.
   */
  public DataSourceTarget target();

}
