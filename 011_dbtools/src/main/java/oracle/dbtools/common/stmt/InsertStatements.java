package oracle.dbtools.common.stmt;

import oracle.dbtools.common.builder.CanBuild;

public interface InsertStatements {
    /**
     * A {@link CanBuild} interface for an INSERT statement.
     */
    public interface Builder extends CanBuild<Statement> {
        /**
         * Adds a column to the INSERT.
         * 
         * @param name
         *            The name of the column in the table.
         * @param type
         *            The type of the column.
         * @return a Builder for method chaining
         */
        public Builder column(String name, Class<?> type);

        /**
         * Add the default columns to the INSERT
         * 
         * @return a Builder for method chaining
         */
        public Builder defaultColumns();

        /**
         * Set the names of the generated columns
         * 
         * @param names
         *            the names of the generated columns.
         * @return a Builder for method chaining
         */
        public Builder generatedColumns(String... names);
    }

    /**
     * Provide a Builder for an INSERT statement.
     * 
     * @param table
     *            The name of the table to insert into.
     * @return A Builder for the INSERT statement
     */
    public Builder builder(String table);

    /**
     * Shared instance built with the default Statements; it is created when this interface is
     * first initialised.
     */
    static final InsertStatements INSTANCE =
            InsertStatementsProvider.getInstance();
}
