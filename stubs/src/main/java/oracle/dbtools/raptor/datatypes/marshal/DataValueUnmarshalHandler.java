/* Stand-in for the maker's SQL tools data value unmarshalling handler (builds a data value from start, body and
   end events): a small working replacement. */
package oracle.dbtools.raptor.datatypes.marshal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.NamedValue;

/**
 * Builds a data value of a type from nested start/body/end events. A value with nested values becomes a list of
 * their typed values, or a map by name when they are named; the stand-in types have no components, so a nested
 * value takes the type of its container.
 */
public class DataValueUnmarshalHandler {

    public DataValueUnmarshalHandler(final DataType datatype, final String name) {
        this.datatype = datatype;
        this.name = name;
    }

    public void startDataValue(final String name, final boolean isNull) {
        final Frame parent = frames.peek();
        NamedValue<DataType> type = new NamedValue<>(name == null ? this.name : name, datatype);
        if (parent != null) {
            type = lookupComponentType(parent.type, name);
            if (parent.children == null) {
                parent.children = new ArrayList<>();
            }
        }
        frames.push(new Frame(type.getName(), type.getValue(), isNull));
        customPushDataType(type.getValue());
    }

    public void bodyDataValue(final String text) {
        frames.peek().body.append(text);
    }

    public void endDataValue() {
        customPopDataType();
        final Frame frame = frames.pop();
        final DataValue value = frame.type.getDataValue(frame.isNull ? null : frame.value());
        final Frame parent = frames.peek();
        if (parent == null) {
            result = value;
        } else {
            parent.children.add(new NamedValue<>(frame.name, value.getTypedValue()));
        }
    }

    /**
     * The value built from the last complete top level value, or null before one is complete.
     */
    public DataValue getDataValue() {
        return result;
    }

    /**
     * The type of the value being ended.
     */
    protected DataType customPopDataType() {
        return frames.peek().type;
    }

    protected void customPushDataType(final DataType datatype) {
    }

    protected NamedValue<DataType> lookupComponentType(final DataType datatype, final String name) {
        return new NamedValue<>(name, datatype);
    }

    private static final class Frame {
        Frame(final String name, final DataType type, final boolean isNull) {
            this.name = name;
            this.type = type;
            this.isNull = isNull;
        }

        Object value() {
            if (children == null) {
                return body.toString();
            }
            boolean named = false;
            for (final NamedValue<Object> child : children) {
                named |= child.getName() != null;
            }
            if (!named) {
                final List<Object> list = new ArrayList<>();
                children.forEach(child -> list.add(child.getValue()));
                return list;
            }
            final Map<String, Object> map = new LinkedHashMap<>();
            children.forEach(child -> map.put(child.getName(), child.getValue()));
            return map;
        }

        final String name;
        final DataType type;
        final boolean isNull;
        final StringBuilder body = new StringBuilder();
        List<NamedValue<Object>> children;
    }

    private final DataType datatype;
    private final String name;
    private final Deque<Frame> frames = new ArrayDeque<>();
    private DataValue result;
}
