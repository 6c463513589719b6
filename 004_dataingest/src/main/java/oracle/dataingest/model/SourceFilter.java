/*
 * Builds the WHERE clause for a source query from an optional row limit, which is bound as a
 * parameter, and a free-text user filter, which is appended as written. getWhereClause fills
 * argumentValues, argumentCount and filterPresent as side effects, so callers read those only
 * after calling it.
 */
package oracle.dataingest.model;

public class SourceFilter {

    // Maximum number of bind arguments in the generated where clause.
    private final int MAX_ARGUMENTS = 2;
    private String userSourceFilter;
    private Long maxRows;
    private int argumentCount = 0;
    private int argumentIndex = 0;
    private Object[] argumentValues = new Object[MAX_ARGUMENTS];
    private boolean filterPresent = false;

    public SourceFilter() {

    }
    /**
     * trim is called on the filter, so this constructor needs a non-null filter.
     */
    public SourceFilter(String userSourceFilter, Long maxRows) {
        this.userSourceFilter = userSourceFilter.trim();
        this.maxRows = maxRows;
    }

    public int getArgumentCount() {
        return argumentCount;
    }

    public Object[] getArgumentValues() {
        return argumentValues;
    }

    public String getUserSourceFilter() {
        return userSourceFilter;
    }

    public String getWhereClause()
    {
        StringBuilder whereClauseBuilder = new StringBuilder();

            /*Add hard coded filter based on parameter maxRows*/
            boolean addAndNeeded = false;
            boolean addWhereYet = false;

            // Null or -1 means no row limit. Example: maxRows 100 with filter "x>1" gives " WHERE
            // rownum <= ?  AND x>1", with argument 100 and a count of 1.
            if (maxRows != null && maxRows != -1L) // If argument configured
            {
                // This is incremented on every call, so call getWhereClause once per instance for
                // the count to match the bound values.
                argumentCount++;
                whereClauseBuilder.append(" WHERE rownum <= ? ");
                argumentValues[argumentIndex] = maxRows;
                addAndNeeded = true;
                addWhereYet = true;
                filterPresent = true;
            }

            if (userSourceFilter != null && userSourceFilter.trim().length() > 0) {
                if (!addWhereYet) {
                    whereClauseBuilder.append(" WHERE ");
                }
                if (addAndNeeded) {
                    whereClauseBuilder.append(" AND ");
                }
                //If user specified entire WHERE clause, trim off leading WHERE text to prevent syntax error
                if (userSourceFilter.trim().length() > 5) {
                    String checkStart = userSourceFilter.trim().substring(0,5);
                    if (checkStart.toUpperCase().equals("WHERE")) {
                        userSourceFilter = userSourceFilter.trim().substring(6);
                    }
                }
                whereClauseBuilder.append(userSourceFilter);
                filterPresent = true;
            }
            return whereClauseBuilder.toString();
    }

    /**
     * Stays false until getWhereClause has added either part.
     */
    public boolean isFilterPresent() {
        return filterPresent;
    }

    public void setUserSourceFilter(String sourceFilter) {
        userSourceFilter = sourceFilter;
    }

}
