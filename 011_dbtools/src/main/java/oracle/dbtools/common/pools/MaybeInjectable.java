package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.util.Set;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Common behavior of components that do not always require connection injection.
 */
public interface MaybeInjectable {

  /**
   * Qualifiers of the connections to inject; empty when none is injected.
   */
  public Set<TypeQualifier<Connection>> injectionConstraints();

  public boolean injectsConnection();

}
