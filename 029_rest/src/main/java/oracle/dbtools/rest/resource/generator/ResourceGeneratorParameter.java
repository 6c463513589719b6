/*
 * Describes a parameter that a resource generator passes into a statement, adding a kind and an
 * aliasing text to the plain statement parameter. It also maps type names to Java classes in two
 * vocabularies, database and XML. add registers the parameter on a statement builder under name(),
 * and bind stores a value under that same name, so the two meet only through the name. The Kind
 * enum owns both name tables. Its string lookups first resolve a name to a class with type(), then
 * render that class as a name in the table asked for. Parameters are changed by calling modify()
 * and building a new one.
 */
package oracle.dbtools.rest.resource.generator;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.modules.ResourceParameter;
import oracle.dbtools.rest.script.model.substitution.Identifier;
import oracle.dbtools.rest.script.model.substitution.Password;

/**
 * A generator parameter
 */
public interface ResourceGeneratorParameter extends Statement.Parameter, Aliasable {
    
    /**
     * Add this parameter to a supplied {@link Statement} builder
     *
     * @param statementBuilder
     * @return the supplied builder
     */
    default Statement.Builder add(Statement.Builder statementBuilder) {

        // Registers the parameter under its own name, so a later bind with the same name supplies
        // its value; the same builder is returned so calls can chain.
        statementBuilder.parameter(this.name(), this);

        return statementBuilder;
    }

    default Map<String, Object> bind(Map<String, Object> binds,
        Object value)
    {
        // Map.put overwrites any value already bound under this name, and the caller's own map is
        // changed and returned.
        binds.put(name(), value);

        return binds;
    }

    /**
     * Returns the database specific datatype of this parameter
     *
     * @return The datatype
     */
    DataType datatype();

    /**
     * @see Kind
     *
     * @return the kind
     */
    Kind kind();

    /**
     * Returns a builder preloaded with this parameter's settings, so a variant can be built from
     * it.
     */
    ResourceGeneratorParameter.Builder modify();

    public interface Builder extends Statement.Parameter.Builder {

        @Override
        Builder access(ParameterAccess access);

        Builder aliasing(CharSequence aliasing);

        @Override
        ResourceGeneratorParameter build();

        Builder kind(Kind kind);

        @Override
        public Builder name(String name);

        @Override
        Builder type(Class<?> logicalType);

        @Override
        Builder type(Class<?> logicalType,
            Class<?> physicalType);

        @Override
        Builder type(DataType datatype);
    }

    /**
     * Whether the parameter comes from a request header or from the URI. The enum also holds the
     * two class-to-name tables that the static lookups below translate between.
     */
    public static enum Kind {
        /**
         * A header
         */
        HEADER,
        /**
         * A parameter in the URI
         */
        URI;

        /**
         * Database types names
         */
        private static final Map<Class<?>, String> DATABASE_TYPES = Immutables.<Class<?>, String>
            maps().builder()
            .add(boolean.class, "BOOLEAN")
            .add(Boolean.class, "BOOLEAN")
            .add(double.class, "DOUBLE")
            .add(Double.class, "DOUBLE")
            .add(int.class, "INT")
            .add(Integer.class, "INT")
            .add(long.class, "INT")
            .add(Long.class, "INT")
            .add(String.class, "STRING")
            .add(Timestamp.class, "TIMESTAMP")
            .add(ResultSet.class, "RESULTSET")
            .build();

        /**
         * XML types names
         */
        private static final Map<Class<?>, String> XML_TYPES = Immutables.<Class<?>, String>
            maps().builder()
            .add(boolean.class, "Boolean")
            .add(Boolean.class, "Boolean")
            .add(double.class, "Double")
            .add(Double.class, "Double")
            .add(int.class, "Integer")
            .add(Integer.class, "Integer")
            .add(long.class, "Integer")
            .add(Long.class, "Integer")
            .add(String.class, "String")
            .add(Timestamp.class, "Timestamp")
            .add(ResultSet.class, "ResultSet")
            .add(Identifier.class, "Identifier")
            .add(Password.class, "Password")
            .build();

        /**
         * Resolves a database type name case-insensitively; for example "string" gives
         * String.class. An unknown name throws IllegalArgumentException, which the two-argument
         * name lookups catch for non-XML systems.
         */
        public static Class<?> databaseType(String type) {

            return type(DATABASE_TYPES, type);
        }

        /**
         * Returns the database type name for a type
         *
         * @param type
         * @return the database type name, or null if unknown
         */
        public static String databaseTypeName(Class<?> type) {
            // Reverse lookup by exact class, so Identifier and Password, which only the XML table
            // lists, give null here.
            return DATABASE_TYPES.get(type);
        }

        /**
         * Returns the database type name for a variable 
         *
         * @param typeName
         * @param typeSystem
         * @return the database type name
         */
        public static String databaseTypeName(String typeName,
            ResourceParameter.TypeSystem typeSystem)
        {
            // Resolves the name in its own type system and then renders the class as a database
            // name. Example: XML "Integer" resolves to Integer.class and gives "INT"; database
            // "string" gives "STRING".
            Class<?> type = null;
            switch (typeSystem) {
                // An unknown XML name is not caught on this branch, so its
                // IllegalArgumentException reaches the caller; a null typeSystem makes the switch
                // throw NullPointerException.
                case XML:
                    type = xmlType(typeName);
                    break;
                default:
                    try {
                        type = databaseType(typeName);
                        break;
                    } catch (IllegalArgumentException ignore) {
                        // In any non-XML system an unrecognised name comes back unchanged rather
                        // than failing; for example "CLOB" returns "CLOB".
                        return typeName;
                    }
            }
            return databaseTypeName(type);
        }

        public static String toString(Kind kind) {

            // A null kind makes the switch throw NullPointerException; every non-null value other
            // than HEADER gives "uri".
            switch (kind) {
                case HEADER:
                    return "header";
                case URI:
                default:
                    return "uri";
            }
        }

        /**
         * Returns the variable kind for its text representation
         */
        public static Kind value(String text) {
            // Only "HEADER", in any letter case, gives HEADER; "RESPONSE", null and every other
            // text give URI.
            if ("RESPONSE".equalsIgnoreCase(text)) {
                return Kind.URI;
            } else if ("HEADER".equalsIgnoreCase(text)) {
                return Kind.HEADER;
            } else {
                return Kind.URI;
            }
        }

        /**
         * Case-insensitive XML lookup; unlike the database table, this one also resolves
         * "Identifier" and "Password".
         */
        public static Class<?> xmlType(String type) {
            return type(XML_TYPES, type);
        }

        public static String xmlTypeName(Class<?> type) {

            return XML_TYPES.get(type);
        }

        public static String xmlTypeName(String typeName,
            ResourceParameter.TypeSystem typeSystem)
        {
            Class<?> type = null;
            // Mirrors databaseTypeName(String, TypeSystem) but ends in the XML table: database
            // "RESULTSET" resolves to ResultSet.class and gives "ResultSet". An unknown non-XML
            // name comes back unchanged and an unknown XML name throws.
            switch (typeSystem) {
                case XML:
                    type = xmlType(typeName);
                    break;
                default:
                    try {
                        type = databaseType(typeName);
                        break;
                    } catch (IllegalArgumentException ignore) {
                        return typeName;
                    }
            }
            return xmlTypeName(type);
        }

        /**
         * Returns the variable type for its text representation
         *
         * @param typeMappings
         * @param typeName
         *            name of the type
         *
         * @return the type
         *
         */
        private static Class<?> type(Map<Class<?>, String> typeMappings,
            String typeName)
        {
            Class<?> type = null;

            // Linear scan over the values, ignoring case; because several classes share one name
            // (INT covers int, Integer, long and Long), the first entry met in the map's iteration
            // order wins.
            for (Map.Entry<Class<?>, String> mapping : typeMappings.entrySet()) {

                if (mapping.getValue().equalsIgnoreCase(typeName)) {

                    type = mapping.getKey();
                    break;
                }
            }
            // A null typeName never matches, since equalsIgnoreCase(null) is false, so it also
            // ends in this exception with a null message.
            if (null == type) {
                throw new IllegalArgumentException(typeName);
            }
            
            // if primitive types, change type
            if (type == int.class) {
                type = Integer.class;
            }
            if (type == double.class) {
                type = Double.class;
            }
            if (type == boolean.class) {
                type = Boolean.class;
            }

            return type;
        }
    }
}
