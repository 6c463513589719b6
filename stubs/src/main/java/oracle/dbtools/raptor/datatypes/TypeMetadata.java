/* Stand-in for the maker's SQL tools data type library (type descriptions): a small working replacement. */
package oracle.dbtools.raptor.datatypes;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Describes a database type by its attributes (base type name, precision, scale, owner...).
 */
public final class TypeMetadata {

    /**
     * The attributes of a type.
     */
    public enum Attribute {
        BASE_TYPE, DATA_PRECISION, DATA_SCALE, TYPE_OWNER, TYPE_NAME, CHAR_LENGTH, CHAR_USED
    }

    TypeMetadata(final Map<Attribute, Object> attributes) {
        this.attributes = Collections.unmodifiableMap(attributes.isEmpty() ? new EnumMap<>(Attribute.class)
                : new EnumMap<>(attributes));
    }

    public Object get(final Attribute attribute) {
        return attributes.get(attribute);
    }

    /**
     * The base type name, e.g. {@code VARCHAR2}.
     */
    public String getBaseType() {
        final Object type = attributes.get(Attribute.BASE_TYPE);
        return type == null ? null : type.toString();
    }

    @Override
    public String toString() {
        return attributes.toString();
    }

    private final Map<Attribute, Object> attributes;
}
