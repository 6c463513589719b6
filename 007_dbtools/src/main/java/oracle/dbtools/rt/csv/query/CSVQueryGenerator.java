/*
 * Registers a resource generator under the type "csv/query" that turns the rows of a supplied
 * query into a CSV document. QueryGeneratorBase supplies the result rows. toRepresentation wraps
 * them in a CSVQueryStream, where each row becomes one CSV line, and pairs that stream with a
 * Content-Type header of ContentTypes.CSV.
 */
package oracle.dbtools.rt.csv.query;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.query.QueryGeneratorBase;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.RequestEntity;

/**
 * <p>
 * {@link QueryGeneratorBase} implementation that produces CSV documents.
 * </p>
 */
@Service(
  properties = {
    @Property(name = "oracle.dbtools.rt.web.ResourceGenerator", value = CSVQueryGenerator.CSV_QUERY_TYPE),
    @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorLabel", value = "Comma Separated Values Query"),
    @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorDescription", value = "Transform the results of the supplied query into a CSV document"),
    @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorExample", value = "select * from oe.orders")
  }
)
public class CSVQueryGenerator extends QueryGeneratorBase implements ResourceGenerator {
  
  // The @Service property above uses this same constant, so the generator is registered under this
  // type string.
  public static final String CSV_QUERY_TYPE = "csv/query";
  
  public CSVQueryGenerator() { super(false); }
  
  @Override
  protected Entity toRepresentation(
    final RequestEntity request,
    final long pageOffset,
    final Iterator<ResultRow> rows) throws IOException {
    // pageOffset is ignored. The CSV body carries no paging information, only one line per row.
    return Entities.entity(
      new CSVQueryStream(rows),
      Entities.headers(HttpHeader.CONTENT_TYPE, ContentTypes.CSV));
  }
}
