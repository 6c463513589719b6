/*
 * Builds SQL INSERT statements on top of a Statement.Builder taken from Statements.call(). Each
 * column() call registers a typed parameter on that builder and remembers the column name. build()
 * then appends the insert text, listing the names and the same names as colon binds, and builds
 * the Statement. getInstance() returns one shared provider made from Statements.getInstance(), and
 * the injected constructor serves dependency injection.
 */
package oracle.dbtools.common.stmt;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class InsertStatementsProvider implements InsertStatements {
    @Inject
    public InsertStatementsProvider(Statements statements) {
        this.statements = statements;
    }

    @Override
    public Builder builder(String table) {
        Statement.Builder builder = statements.call();
        return new BuilderImpl(builder, table);
    }

    /**
     * Turns a column name into its named bind, for example created_on into :created_on.
     */
    private static final Transform<String, String> AS_BINDS =
            new Transform<String, String>() {
                @Override
                public String apply(String input) {
                    StringBuilder bind = new StringBuilder();
                    bind.append(":");
                    bind.append(input);
                    return bind.toString();
                }
            };

    private static class BuilderImpl implements Builder {
        private BuilderImpl(Statement.Builder builder, String table) {
            this.builder = builder;
            this.table = table;
        }

        @Override
        public Statement build() {
            Statement.Builder stmt = this.builder;
            // For table t with columns a then b this gives "insert into t (a,b) values (:a,:b)".
            // The text is appended to the wrapped builder only when build runs, after all
            // parameters are set.
            stmt.append("insert into ").append(table);
            stmt.append(" (")
                    .append(Iterables.join(insertedColumns, ","))
                    .append(") values (").append(Iterables.join(Iterables.transform(insertedColumns, AS_BINDS), ","))
                    .append(")");
            return stmt.build();
        }

        @Override
        public InsertStatements.Builder column(String name, Class<?> type) {
            builder.parameter(name, type);
            // Names are kept in call order and not deduplicated, so the column list and the bind
            // list line up with the registered parameters.
            insertedColumns.add(name);
            return this;
        }

        @Override
        public InsertStatements.Builder defaultColumns() {
            for (Statement.Parameter defaultColumn : DefaultColumns.INSERT_COLUMNS) {
                column(defaultColumn.name(), defaultColumn.type());
            }
            for (String generatedColumn : DefaultColumns.INSERT_GENERATED) {
                generatedColumns(generatedColumn);
            }
            return this;
        }

        @Override
        public Builder generatedColumns(String... columns) {
            builder.generatedColumns(columns);
            return this;
        }

        @Override
        public String toString() {
            // Builds from the wrapped builder as it stands, without the insert text that build()
            // appends.
            return builder.build()
                    .toString();
        }

        private final Statement.Builder builder;
        private final List<String> insertedColumns = new ArrayList<String>();
        private final String table;
    }

    public static InsertStatements getInstance() {
        return INSTANCE;
    }

    private final Statements statements;
    private static final InsertStatements INSTANCE =
            new InsertStatementsProvider(Statements.getInstance());
}
