/*
 * Declares one conversion from query result rows, with the originating request and page offset,
 * into a response Entity.
 */
package oracle.dbtools.rt.query;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.web.RequestEntity;

public interface ResultRowRepresentation {
	
	Entity toRepresentation(RequestEntity request, long pageOffset, Iterator<ResultRow> rows) throws IOException;
}
