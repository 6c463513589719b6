package oracle.dbtools.json;

import java.math.BigDecimal;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Immutable event type for reading and writing a stream of JSON data.
 */
public class JSONTokenImpl implements JSONToken
{
    /**
     * value is null for structural and null tokens. Otherwise it is a Boolean, BigDecimal, String
     * or CharSequence.
     */
    private JSONTokenImpl(JSONToken.Type type, Object value)
    {
        this.type = type;
        this.value = value;
    }

    /**
     * Method to access a JSON Boolean value.
     *
     * @return the Boolean value if the event is of type {@link Type#BOOLEAN_VALUE}. If this event
     *         has no value return {@code false}.
     */
    @Override
    public boolean booleanValue()
    {
        // Valueless tokens give false. A token with a non-Boolean value, such as a string, throws
        // ClassCastException.
        if (value == null)
        {
            return false;
        }
        return ((Boolean) value).booleanValue();
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final JSONTokenImpl other = (JSONTokenImpl) obj;
        if (type == null)
        {
            if (other.type != null)
            {
                return false;
            }
        }
        else if (!type.equals(other.type))
        {
            return false;
        }
        if (value == null)
        {
            if (other.value != null)
            {
                return false;
            }
        }
        else if (value instanceof CharSequence && other.value instanceof CharSequence)
        {
            return equals((CharSequence) value, (CharSequence) other.value);
        }
        else if (!value.equals(other.value))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (type == null ? 0 : type.hashCode());
        result = prime * result + (value == null ? 0 : value.hashCode());
        return result;
    }

    /**
     * Method to access a JSON numeric value.
     *
     * @return the numeric value.
     */
    @Override
    public Number numberValue()
    {
        // Null for valueless tokens. A string or Boolean value throws ClassCastException.
        return (Number) value;
    }

    /**
     * Method to access the property name.
     *
     * @return the property name of this event.
     */
    @Override
    public String propertyName()
    {
        // Snapshots the stored CharSequence. A valueless token throws NullPointerException.
        return value.toString();
    }

    /**
     * Method to access a JSON String value.
     *
     * @return the String value if the event is of type {@link Type#STRING_VALUE}. If this event
     *         has no value return {@code null}.
     */
    @Override
    public String stringValue()
    {
        // Null for valueless tokens. A numeric or Boolean value throws ClassCastException.
        return (String) value;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("JSONEvent [type=");
        builder.append(type);
        builder.append(", value=");
        builder.append(value);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Method to return the property type of this event.
     *
     * @return the event type.
     */
    @Override
    public Type type()
    {
        return type;
    }

    private boolean equals(final CharSequence value, final CharSequence otherValue)
    {
        return value.toString().equals(otherValue.toString());
    }

    /**
     * A JSON end of array event.
     * <p>
     * This event does not have a value property.
     *
     * @return the event token.
     */
    public static JSONToken endArray()
    {
        return END_ARRAY_EVENT;
    }

    /**
     * A JSON end of object event.
     * <p>
     * This event does not have a value property.
     *
     * @return the event token.
     */
    public static JSONToken endObject()
    {
        return END_OBJECT_EVENT;
    }

    /**
     * A JSON false event.
     * <p>
     * This event has a value of {@code java.lang.Boolean}.
     *
     * @return the event token.
     */
    public static JSONToken falseValue()
    {
        return FALSE_VALUE_EVENT;
    }

    /**
     * A JSON null event.
     * <p>
     * This event does not have a value property.
     *
     * @return the event token.
     */
    public static JSONToken nullValue()
    {
        return NULL_VALUE_EVENT;
    }

    /**
     * A JSON number event. The value is held as a {@link BigDecimal}.
     *
     * @param value the event numeric value
     * @return the event token.
     */
    public static JSONToken numericValue(final Number value)
    {
        // Every number is held as a BigDecimal, whose equals() depends on scale, so 1.0 and 1.00
        // give unequal tokens.
        final BigDecimal number = (BigDecimal) PrimitiveTypes.valueOf(value, BigDecimal.class);
        return new JSONTokenImpl(Type.NUMERIC_VALUE, number);
    }

    public static JSONToken propertyName(final CharSequence name)
    {
        // Unlike stringValue, the name is stored as the given CharSequence, so mutating it
        // afterwards changes this token.
        return new JSONTokenImpl(Type.PROPERTY_NAME, name);
    }

    /**
     * A JSON start of array event.
     * <p>
     * This event does not have a value property.
     *
     * @return the event token.
     */
    public static JSONToken startArray()
    {
        return START_ARRAY_EVENT;
    }

    /**
     * A JSON start of object event.
     * <p>
     * This event does not have a value property.
     *
     * @return the event token.
     */
    public static JSONToken startObject()
    {
        return START_OBJECT_EVENT;
    }

    /**
     * A JSON string value event.
     *
     * @param value the event string value
     * @return the event token.
     */
    public static JSONToken stringValue(final CharSequence value)
    {
        // toString() takes a snapshot, so later changes to a builder passed in do not affect the
        // token.
        return new JSONTokenImpl(Type.STRING_VALUE, value.toString());
    }

    /**
     * A JSON true event.
     * <p>
     * This event has a value of {@code java.lang.Boolean}.
     *
     * @return the event token.
     */
    public static JSONToken trueValue()
    {
        return TRUE_VALUE_EVENT;
    }

    /**
     * Used only for the shared singletons below. Every valueless token of a given type is the same
     * instance.
     */
    private static JSONToken event(Type type)
    {
        return new JSONTokenImpl(type, null);
    }

    private final Type type;
    private final Object value;

    private static final JSONToken END_ARRAY_EVENT = event(Type.END_ARRAY);
    private static final JSONToken END_OBJECT_EVENT = event(Type.END_OBJECT);
    private static final JSONToken FALSE_VALUE_EVENT = new JSONTokenImpl(Type.BOOLEAN_VALUE,
            Boolean.FALSE);
    private static final JSONToken NULL_VALUE_EVENT = event(Type.NULL_VALUE);
    private static final JSONToken START_ARRAY_EVENT = event(Type.START_ARRAY);
    private static final JSONToken START_OBJECT_EVENT = event(Type.START_OBJECT);
    private static final JSONToken TRUE_VALUE_EVENT = new JSONTokenImpl(Type.BOOLEAN_VALUE,
            Boolean.TRUE);
}
