package oracle.dbtools.common.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.identifiers.Identifier;

/**
 * Identifies a database schema within a pool.
 */
public interface SchemaIdentifier extends Identifier {

  /**
   * The pool that contains this schema.
   */
  public DataSourceIdentifier poolIdentifer();
  public String schema();
  public Number id();

}
