/*
 * Contract for pulling bind variable references out of SQL text.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.List;

import oracle.dbtools.raptor.query.Bind;

public interface BindExtractor {
   public List<Bind> getBinds(String sql);
}
