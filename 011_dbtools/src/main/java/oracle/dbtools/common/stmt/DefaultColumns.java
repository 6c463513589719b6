/*
 * Fixed parameter definitions for common key and audit columns, each an IN parameter with a Java
 * type. InsertStatementsProvider.defaultColumns() adds INSERT_COLUMNS to an INSERT and passes
 * INSERT_GENERATED on as generated column names.
 */
package oracle.dbtools.common.stmt;

import java.math.BigInteger;
import java.sql.Timestamp;

import oracle.dbtools.common.util.Iterables;

/**
 *
 * Default columns used by most data tables for a variety of support.
 *
 */
interface DefaultColumns {
    public static final Statement.Parameter CREATED_BY = StatementParameter.builder()
            .name("created_by")
            .type(String.class)
            .access(ParameterAccess.IN)
            .build();

    public static final Statement.Parameter CREATED_ON = StatementParameter.builder()
            .name("created_on")
            .type(Timestamp.class)
            .access(ParameterAccess.IN)
            .build();

    public static final Statement.Parameter ID = StatementParameter.builder()
            .name("id")
            .type(BigInteger.class)
            .access(ParameterAccess.IN)
            .build();

    public static final Statement.Parameter SCHEMA_ID = StatementParameter.builder()
            .name("schema_id")
            .type(BigInteger.class)
            .access(ParameterAccess.IN)
            .build();

    public static final Statement.Parameter UPDATED_BY = StatementParameter.builder()
            .name("updated_by")
            .type(String.class)
            .access(ParameterAccess.IN)
            .build();

    public static final Statement.Parameter UPDATED_ON = StatementParameter.builder()
            .name("updated_on")
            .type(Timestamp.class)
            .access(ParameterAccess.IN)
            .build();

    /**
     * These are added in this order by defaultColumns(). id is not here because it is generated,
     * and the updated_* columns are not part of an insert.
     */
    public static final Iterable<Statement.Parameter> INSERT_COLUMNS =
            Iterables.iterable(SCHEMA_ID, CREATED_BY, CREATED_ON);
    
    /**
     * Holds only the name of ID, which is handed to the statement builder as a generated column
     * instead of being inserted.
     */
    public static final Iterable<String> INSERT_GENERATED =
            Iterables.iterable(ID.name());
}
