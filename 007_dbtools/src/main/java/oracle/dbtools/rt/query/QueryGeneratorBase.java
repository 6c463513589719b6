package oracle.dbtools.rt.query;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.query.Paginated;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.UsesQuery;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.filtering.QueryFiltering;
import oracle.dbtools.rt.paging.Pagination;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.resource.generator.SQLResource;
import oracle.dbtools.rt.web.RequestEntity;

/**
 * Base class to implement generators of entity representations from a query.
 */
public abstract class QueryGeneratorBase extends UsesQuery implements ResourceGenerator {

	/**
	 * When false, auto-pagination is never applied to requests.
	 */
	protected QueryGeneratorBase(boolean supportsPagination) {
		this.supportsPagination = supportsPagination;
	}

	@Override
	public Entity generate(ResourceRequest request) throws IOException {
		Entity entity = null;
		Transaction txn = null;
		Iterator<ResultRow> rows = null;
		try {
			// Filtering is added before pagination so that paging applies to the filtered rows.
			request = QueryFiltering.addFilteringClause(request);

			if (supportsPagination) {
				request = Pagination.autoPaginate(request);
			}

			SQLResource sqlRequest = SQLResource.query(request);
			Map<String, ?> params = sqlRequest.inboundValues();
			Statement stmt = sqlRequest.statement();

			txn = jdbc.transaction(request.request().principal());
			rows = query.query(txn, stmt, params, true);
			long pageOffset = pageOffset(rows);
			entity = toRepresentation(request.request(), pageOffset, rows);

			// On success the rows and transaction stay open and are closed only when the entity is
			// closed, because the representation may read rows lazily. Every failure path closes
			// them at once.
			return Entities.alsoClose(entity, rows, txn);
		} catch (SQLException e) {
			Closeables.close(rows, txn);
			throw JDBCException.wrap(e);
		} catch (IOException e) {
			Closeables.close(rows, txn);
			throw e;
		} catch (RuntimeException e) {
			Closeables.close(rows, txn);
			throw e;
		}
	}

	/**
	 * Returns the page offset of the query results, or -1 if the results are
	 * not paginated.
	 * @param rows
	 *            the query results.
	 * @return the page offset, or -1.
	 */
	private long pageOffset(Iterator<ResultRow> rows) {
		if (rows instanceof Paginated) {
			return ((Paginated) rows).pageOffset();
		}
		return -1;
	}

	/**
	 * Returns a representation of the generated query results.
	 * 
	 * @param rows
	 *            the query results.
	 * @return the represented query results.
	 */
	protected abstract Entity toRepresentation(RequestEntity request, long pageOffset, Iterator<ResultRow> rows)
			throws IOException;

	private final boolean supportsPagination;

	@Reference
	private JDBCCallProvider jdbc;
}
