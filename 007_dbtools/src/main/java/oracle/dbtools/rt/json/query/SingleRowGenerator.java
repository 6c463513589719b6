/*
 * Registers a resource generator under the type "json/query;type=single" that renders a single
 * query row as one JSON object. Rendering is delegated to a JSONRepresentation created in
 * first-row mode.
 */
package oracle.dbtools.rt.json.query;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.query.QueryGeneratorBase;
import oracle.dbtools.rt.query.ResultRowRepresentation;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.web.RequestEntity;

/**
 * Transform one row of a query into a JSON object.
 * 
 */
@Service(
	properties =
	{
		@Property(
			name = "oracle.dbtools.rt.web.ResourceGenerator",
			value = "json/query;type=single" ),
		@Property(
			name = "oracle.dbtools.rt.web.ResourceGeneratorLabel",
			value = "Query (with one result only)" ),
		@Property(
			name = "oracle.dbtools.rt.web.ResourceGeneratorDescription",
			value = "Transform the results of the supplied query into a single JSON object" ),
		@Property(
			name = "oracle.dbtools.rt.web.ResourceGeneratorExample",
			value = "select * from oe.orders where order_id = :id " ),
	}
)
public class SingleRowGenerator
	extends QueryGeneratorBase
	implements ResourceGenerator
{
	public SingleRowGenerator()
	{
		super( false );
	}


	@Override
	protected Entity toRepresentation( RequestEntity request, long pageOffset, Iterator<ResultRow> rows )
		throws IOException
	{
		// With firstRowOnly set, JSONRepresentation uses only the first row and responds not found
		// if there are none, so the page offset is replaced by -1 and pagination links are never
		// added.
		return rep.toRepresentation( request, -1, rows );
	}


	private final ResultRowRepresentation rep = new JSONRepresentation( true );

	// Matches the ResourceGenerator property value in the Service annotation.
	public static final String SINGLE_ROW_QUERY_TYPE = "json/query;type=single";

}
