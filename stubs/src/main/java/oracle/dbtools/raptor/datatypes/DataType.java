/* Stand-in for the maker's SQL tools data type library (database types): a small working replacement. */
package oracle.dbtools.raptor.datatypes;

/**
 * A database type: makes values of the type and the strategies that bind them.
 */
public class DataType {

    protected DataType(final TypeMetadata metadata, final int sqlType) {
        this.metadata = metadata;
        this.sqlType = sqlType;
    }

    public BindingStrategy getBind(final BindContext<?> context, final DataBinding binding) {
        return new BindingStrategy(this, binding);
    }

    /**
     * A value of this type; a value already typed is returned as it is.
     */
    public DataValue getDataValue(final Object value) {
        if (value instanceof DataValue) {
            return (DataValue) value;
        }
        final DataType type = this;
        return new DataValue() {
            @Override
            public Object getTypedValue() {
                return value;
            }

            @Override
            public DataType getDataType() {
                return type;
            }
        };
    }

    /**
     * Whether values of the type can be read and written; the factory makes only such types.
     */
    public boolean isSupported() {
        return true;
    }

    /**
     * The {@link java.sql.Types} code of the type.
     */
    public int getSqlDataType(final ValueType valueType) {
        return sqlType;
    }

    /**
     * The names of the type's components; null, as the stand-in types have none.
     */
    public java.util.List<String> getComponentNames() {
        return null;
    }

    /**
     * The base type name, such as NUMBER or VARCHAR2.
     */
    public String getBaseDataTypeString() {
        return metadata.getBaseType();
    }

    /**
     * True for a type whose values are made over a connection (large objects, cursors, arrays,
     * structures).
     */
    public boolean requiresConnection() {
        switch (sqlType) {
            case java.sql.Types.BLOB:
            case java.sql.Types.CLOB:
            case java.sql.Types.NCLOB:
            case java.sql.Types.REF_CURSOR:
            case java.sql.Types.ARRAY:
            case java.sql.Types.STRUCT:
                return true;
            default:
                return false;
        }
    }

    public TypeMetadata getTypeMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        return metadata.getBaseType();
    }

    private final TypeMetadata metadata;

    private final int sqlType;

    /**
     * {@link EncodeAs#JSON} for the JSON type (whose values are JSON text), else null: the value
     * is encoded as its own JSON form.
     */
    public EncodeAs getEncodeAs() {
        return sqlType == oracle.jdbc.OracleTypes.JSON ? EncodeAs.JSON : null;
    }
}
