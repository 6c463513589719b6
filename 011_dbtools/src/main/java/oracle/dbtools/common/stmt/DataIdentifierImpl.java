/*
 * Holds a fixed name, Java class and database data type, made only through the nested builder,
 * which builder() starts empty and modify() fills from an existing instance. The builder keeps at
 * most one of class and data type at a time, and build() reports DataValue.class as the class
 * whenever a data type is set.
 */
package oracle.dbtools.common.stmt;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;

public class DataIdentifierImpl implements DataIdentifier {
    private DataIdentifierImpl(String name, DataType datatype, Class<?> type) {
        this.name = name;
        this.datatype = datatype;
        this.type = type;
    }

    @Override
    public final String name() {
        return name;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DataIdentifierImpl[name=");
        b.append(name);
        b.append(", type=");
        // Shows the name and Java class only; the data type is left out.
        b.append(type());
        b.append("]");
        return b.toString();
    }

    @Override
    public final Class<?> type() {
        return type;
    }

    @Override
    public final DataType datatype() {
        return datatype;
    }

    private final String name;
    private final Class<?> type;
    private final DataType datatype;

    public static DataIdentifier.Builder builder() {
        return new Builder();
    }

    @Override
    public DataIdentifier.Builder modify() {
        DataIdentifier.Builder builder = builder();
        // Order matters so that whichever of the two was non-null survives. With data type D,
        // type(DataValue.class) then type(D) leaves only D. With no data type and class String,
        // type(null) matches the builder's null and changes nothing.
        builder = builder.name(name).type(type).type(datatype);
        return builder;
    }

    private static class Builder implements DataIdentifier.Builder {
        @Override
        public DataIdentifier build() {
            return new DataIdentifierImpl(name, datatype, datatype != null ? DataValue.class : type);
        }

        @Override
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        @Override
        public Builder type(Class<?> type) {
            // Compared by identity: setting the class already held keeps any data type, while a
            // different class, including null, clears it.
            if (type != this.type) {
                this.type = type;
                this.datatype = null;
            }
            return this;
        }

        @Override
        public Builder type(DataType datatype) {
            if (datatype != this.datatype) {
                this.datatype = datatype;
                this.type = null;
            }
            return this;
        }

        private String name;
        private Class<?> type;
        private DataType datatype;
    }
}
