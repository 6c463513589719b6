package oracle.dbtools.query.filtering;

import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;

/**
 * Turns a JSON filter object (the {@code q} query parameter) into a query that restricts and
 * orders the rows of another query.
 */
public interface ClauseBuilder {

    /**
     * Wrap the query with the conditions and ordering of the JSON filter.
     * @param query the SQL query to filter
     * @param jsonFilter the filter object, e.g. <code>{"ename":{"$like":"S%"},"$orderby":{"empno":"desc"}}</code>
     * @return the filtered query, with the values of its bind parameters
     * @throws FilterSyntaxException when the filter is not a valid filter object
     */
    FilteredSQLQuery filterQuery(String query, String jsonFilter) throws FilterSyntaxException;
}
