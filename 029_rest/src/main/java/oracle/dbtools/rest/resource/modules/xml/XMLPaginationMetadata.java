/*
 * Works out the page limit and pagination strategy for one handler, falling back to the module's
 * page size when the handler sets none.
 */
package oracle.dbtools.rest.resource.modules.xml;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;

class XMLPaginationMetadata implements PaginationMetadata {

  public XMLPaginationMetadata (XMLResourceModule module, XMLResourceHandler handler, ResourceGenerators resourceGenerators) {
    int pageSize = handler.pageSize ();
    // A handler page size of -1 means it inherits: with module page size 25, the limit becomes 25.
    // A limit of 0 or less yields NONE without asking the generators.
    if (pageSize == -1)
      pageSize = module.pageSize ();
    this.limit = pageSize; 
    this.type = limit <= 0 ? PaginationStrategy.NONE : resourceGenerators.paginationStrategy (handler.type());
  }
  
  @Override
  public long limit() {
    // The int limit is widened to the long the interface requires.
    return limit;
  }
  
  @Override
  public PaginationStrategy type() {
    return type;
  }
  
  private final int limit;
  private final PaginationStrategy type;
  
}
