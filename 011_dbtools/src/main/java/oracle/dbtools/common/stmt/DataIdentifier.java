package oracle.dbtools.common.stmt;

import oracle.dbtools.raptor.datatypes.DataType;

/**
 * 
 * A data identifier groups together a logical name with a type. A type can be
 * expressed as a Java class, a database data type, or in some cases both
 * representations.
 * <p>
 * Changes can be made using the modify method, which leaves the original
 * unchanged.
 * 
 *
 */
public interface DataIdentifier {
    /**
     * 
     * Return a Builder initialized with the current values for the name and
     * type. This allows changes to be applied to an existing object without
     * changing the original.
     * 
     * @return the initialized Builder.
     */
    public Builder modify();

    /**
     * 
     * Return the name that has been assigned to a piece of data.
     * 
     * @return the name as a character string.
     */
    public String name();

    /**
     * 
     * Return the Java class that has been assigned to a piece of data.
     * 
     * @return the type or null for an unspecified type.
     */
    public Class<?> type();

    /**
     * 
     * Return the database data type that has been assigned to a piece of data.
     * 
     * @return the data type or null for an unspecified type.
     */
    public DataType datatype();

    /**
     * 
     * Mutators of the Builder return {@code this} to allow a sequence of
     * mutations to be specified on the same line.
     */
    public interface Builder {
        /**
         * 
         * Build a data identifier from the current values of this Builder.
         * 
         * @return the data identifier assigned by this Builder.
         */
        public DataIdentifier build();

        /**
         * 
         * Set the name for the data identifier to be built. The last name set
         * will be used.
         * 
         * @param name
         *            the name of the data identifier.
         * @return the updated Builder.
         */
        public Builder name(String name);

        /**
         * 
         * Set the type for the data identifier to be built as a Java class. The
         * last type set will be used.
         * 
         * @param type
         *            the type of the data identifier.
         * @return the updated Builder.
         */
        public Builder type(Class<?> type);

        /**
         * 
         * Set the type for the data identifier to be built as a database data
         * type. The last type set will be used.
         * 
         * @param datatype
         *            the database data type of the data assigned to the data
         *            identifier.
         * @return the updated Builder.
         */
        public Builder type(DataType datatype);
    }
}
