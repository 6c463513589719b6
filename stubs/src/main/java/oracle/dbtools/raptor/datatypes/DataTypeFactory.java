/* Stand-in for the maker's SQL tools data type library (type factory): a small working replacement over JDBC metadata. */
package oracle.dbtools.raptor.datatypes;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Makes data types from type names and metadata, and the contexts and parameters they are bound
 * with.
 */
public class DataTypeFactory {

    private DataTypeFactory() {
    }

    public static DataTypeFactory getLocalInstance() {
        return INSTANCE;
    }

    public <S extends Statement> BindContext<S> getBindContext(final Class<? extends S> stmtclass,
            final DataTypeConnectionProvider connectionProvider) {
        return new BindContext<>(connectionProvider);
    }

    public DataParameter getDataParameter(final String name, final DataType dataType, final BindingMode mode) {
        return new DataParameter(name, dataType, mode);
    }

    /**
     * The type described, or null for a type not known.
     */
    public DataType getDataType(final Connection connection, final TypeMetadata typeMetadata) {
        final String base = typeMetadata == null ? null : typeMetadata.getBaseType();
        final Integer sqlType = base == null ? null : SQL_TYPES.get(base.toUpperCase());
        if (sqlType == null) {
            return null;
        }
        switch (base.toUpperCase()) {
            case "BLOB":
                return new oracle.dbtools.raptor.datatypes.oracle.sql.BLOB(typeMetadata, sqlType);
            case "CLOB":
                return new oracle.dbtools.raptor.datatypes.oracle.sql.CLOB(typeMetadata, sqlType);
            case "REF CURSOR":
                return new oracle.dbtools.raptor.datatypes.oracle.sql.CURSOR(typeMetadata, sqlType);
            default:
                return new DataType(typeMetadata, sqlType);
        }
    }

    public DataTypeConnectionProvider getDataTypeConnectionProvider(final Connection connection) {
        return () -> connection;
    }

    public Set<String> getSupportedTypes(final Class<? extends Connection> connectionClass) {
        return Collections.unmodifiableSet(SQL_TYPES.keySet());
    }

    public TypeMetadata getTypeMetadata(final Connection connection, final String typeName) {
        final Map<TypeMetadata.Attribute, Object> attributes = new EnumMap<>(TypeMetadata.Attribute.class);
        attributes.put(TypeMetadata.Attribute.BASE_TYPE, typeName);
        return new TypeMetadata(attributes);
    }

    public TypeMetadata getTypeMetadata(final Map<TypeMetadata.Attribute, Object> attributes) {
        return new TypeMetadata(attributes);
    }

    /**
     * The type of a column of a result; null when the metadata cannot be read.
     */
    public TypeMetadata getTypeMetadata(final ResultSetMetaData metadata, final int column) {
        try {
            final Map<TypeMetadata.Attribute, Object> attributes = new EnumMap<>(TypeMetadata.Attribute.class);
            attributes.put(TypeMetadata.Attribute.BASE_TYPE, metadata.getColumnTypeName(column));
            attributes.put(TypeMetadata.Attribute.DATA_PRECISION, metadata.getPrecision(column));
            attributes.put(TypeMetadata.Attribute.DATA_SCALE, metadata.getScale(column));
            return new TypeMetadata(attributes);
        } catch (final SQLException e) {
            return null;
        }
    }

    /**
     * Frees what is held for the connection (nothing is).
     */
    public void release(final Connection connection) {
    }

    private static final DataTypeFactory INSTANCE = new DataTypeFactory();

    private static final Map<String, Integer> SQL_TYPES = new LinkedHashMap<>();

    static {
        for (final String name : new String[] { "VARCHAR2", "NVARCHAR2", "VARCHAR", "LONG", "ROWID", "UROWID" }) {
            SQL_TYPES.put(name, Types.VARCHAR);
        }
        SQL_TYPES.put("CHAR", Types.CHAR);
        SQL_TYPES.put("NCHAR", Types.NCHAR);
        SQL_TYPES.put("NUMBER", Types.NUMERIC);
        SQL_TYPES.put("INTEGER", Types.INTEGER);
        SQL_TYPES.put("FLOAT", Types.FLOAT);
        SQL_TYPES.put("BINARY_FLOAT", Types.REAL);
        SQL_TYPES.put("BINARY_DOUBLE", Types.DOUBLE);
        SQL_TYPES.put("BOOLEAN", Types.BOOLEAN);
        SQL_TYPES.put("DATE", Types.TIMESTAMP);
        SQL_TYPES.put("TIMESTAMP", Types.TIMESTAMP);
        SQL_TYPES.put("TIMESTAMP WITH TIME ZONE", Types.TIMESTAMP_WITH_TIMEZONE);
        SQL_TYPES.put("TIMESTAMP WITH LOCAL TIME ZONE", Types.TIMESTAMP);
        SQL_TYPES.put("CLOB", Types.CLOB);
        SQL_TYPES.put("NCLOB", Types.NCLOB);
        SQL_TYPES.put("BLOB", Types.BLOB);
        SQL_TYPES.put("RAW", Types.VARBINARY);
        SQL_TYPES.put("LONG RAW", Types.LONGVARBINARY);
        SQL_TYPES.put("BFILE", Types.BLOB);
        SQL_TYPES.put("REF CURSOR", Types.REF_CURSOR);
        SQL_TYPES.put("VARRAY", Types.ARRAY);
        SQL_TYPES.put("TABLE", Types.ARRAY);
        SQL_TYPES.put("STRUCT", Types.STRUCT);
    }
}
