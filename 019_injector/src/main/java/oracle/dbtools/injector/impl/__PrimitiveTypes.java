package oracle.dbtools.injector.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

class __PrimitiveTypes {
    /**
     * Takes a primitive type and converts it to a boxed type wrapper type. <br>
     * <ul>
     * <li>{@link #box}( boolean.class ) -> {@link Boolean}.class
     * <li>{@link #box}( {@link Object String}.class ) -> {@link Object String}.class
     * </ul>
     * 
     * @param type
     *            A primitive type, e.g. <code>byte.class</code>.
     * 
     * @return The corresponding wrapper type, e.g. <code>Byte.class. If <code>primitiveType</code>
     *         is not a primitive type, then it is returned.
     */
    static Class<?> box(final Class<?> type) {
        if (type.isPrimitive()) {
            // void.class is primitive but not in the table, so it yields null.
            return PRIMITIVE_TO_BOX.get(type);
        }
        return type;
    }

    /**
     * Returrn <code>true</code> if the input parameter is a wrapper type.
     * 
     * @param type
     *            The type that is tested if it is a wrapper type or not
     * @return <code>true</code> is <code>type</code> is a wrapper type.
     */
    static boolean isBoxedType(final Class<?> type) {
        return BOX_TO_PRIMITIVE.containsKey(type);
    }

    /**
     * Returns <code>true</code> if <code>type</code> is a numeric primitive or a {@link Number}.
     */
    static boolean isNumeric(final Class<?> type) {
        // char and Character do not count as numeric, so valueOf rejects them.
        return int.class == type || long.class == type || double.class == type
                || Number.class.isAssignableFrom(type) || short.class == type
                || double.class == type || byte.class == type || float.class == type;
    }

    /**
     * takes a wrapper type and converts it to a primitive type. <br>
     * <ul>
     * <li>{@link #unbox}( {@link Boolean}.class ) -> boolean.class
     * <li>{@link #unbox}( {@link Object String}.class ) -> {@link Object String}.class (unchanged
     * because not a wrapper type).
     * </ul>
     * 
     * @param type
     *            A primitive or non-primitive type.
     * 
     * @return The corresponding primitive type, e.g. <code>byte.class</code> if
     *         <code>wrapperType</code> is a wrapper type, otherwise the input parameter
     *         <code>type</code> is returned.
     */
    static Class<?> unbox(final Class<?> type) {
        final Class<?> unwrapped = BOX_TO_PRIMITIVE.get(type);
        if (unwrapped == null) {
            // Types that are not wrappers, primitives included, come back unchanged.
            return type;
        } else {
            return unwrapped;
        }

    }

    /**
     * Parses <code>data</code> as a value of <code>type</code> (string, number or boolean).
     * A <code>null</code> input yields <code>null</code> for non-primitive types.
     */
    static <T> T valueOf(final String data, final Class<T> type) {
        // Checked before the null test below, because a null cannot be returned for a primitive
        // type.
        primitiveValueMustNotBeNull(data, type);

        Object value = null;

        if (data != null) {
            if (String.class == type) {
                value = data;
            } else if (isNumeric(type)) {
                value = valueOfNumber(data, type);
            } else if (Boolean.class == type || boolean.class == type) {
                // Only "true", in any case, gives true; any other text gives false without an
                // error.
                value = Boolean.valueOf(data);
            } else {
                // Reached for char, Character and any non-numeric object type.
                throw new IllegalArgumentException(type + " is not a supported primitive datatype");
            }
        }

        // For a primitive type T is its wrapper, e.g. Class<Integer> for int.class, so the boxed
        // value fits.
        @SuppressWarnings("unchecked")
        final T result = (T) value;
        return result;
    }

    /**
     * Creates a Map with inverted mappings. Assumes there are no duplicate values in <code>map
     * </code>. If
     * there are duplicate values, then the result of <code>result.get( v )</code> is some <b>K</b>
     * key,
     * but which one is unspecified.
     * 
     * @param map
     *            The map to invert
     * @return <code>map</code> inverted
     */
    private static <K, V> Map<V, K> invert(final Map<K, V> map) {
        Map<V, K> inverse = new HashMap<V, K>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // When two keys share a value, the later one in iteration order wins.
            inverse.put(entry.getValue(), entry.getKey());
        }
        return inverse;
    }

    /**
     * Rejects a <code>null</code> value for a primitive type.
     */
    private static void primitiveValueMustNotBeNull(final Object data, final Class<?> primitiveType) {
        if (data == null && primitiveType.isPrimitive()) {
            throw new IllegalArgumentException("Cannot cast a null value to: " + primitiveType);
        }
    }

    /**
     * Converts an array of pairs of types (even indices are keys and odd indices are values of a
     * Map) to a set of mappings.
     * 
     * @param typePairs
     *            An array of mappings of the form <K, V> such that in each pair <code>Key</code> is
     *            a type and
     *            <code>Value</code> is it's mapping type.
     * 
     * @return A new Map holding the given pairs.
     */
    private static Map<Class<?>, Class<?>> typeMap(final Class<?>... typePairs) {
        Map<Class<?>, Class<?>> typeMap = new HashMap<Class<?>, Class<?>>();
        for (int i = 0; i < typePairs.length; i++) {
            // The index advances twice per pass, so the array length must be even; an odd length
            // fails on the last key.
            final Class<?> from = typePairs[i++];
            final Class<?> to = typePairs[i];
            typeMap.put(from, to);
        }
        return typeMap;
    }

    /**
     * Parses <code>data</code> as a double, float, BigDecimal, BigInteger, int, long, short or
     * byte; other types yield <code>null</code>.
     */
    private static <T> Object valueOfNumber(final String data, final Class<T> primitiveType) {

        Object value = null;

        if (Double.class == primitiveType || double.class == primitiveType) {
            // Double.valueOf also accepts forms such as "NaN" and "Infinity", which BigDecimal
            // rejects.
            value = Double.valueOf(data);
        } else if (Float.class == primitiveType || float.class == primitiveType) {
            value = Float.valueOf(data);
        } else {
            try {
                // Unparsable text throws NumberFormatException, itself an
                // IllegalArgumentException.
                final BigDecimal n = new BigDecimal(data);

                if (BigDecimal.class == primitiveType) {
                    value = n;
                } else if (BigInteger.class == primitiveType) {
                    value = n.toBigIntegerExact();
                } else if (Integer.class == primitiveType || int.class == primitiveType) {
                    // Exact conversions accept "1.0" and "1e3" (1000) but throw on "1.5" or on
                    // values beyond int range such as "2147483648".
                    value = n.intValueExact();
                } else if (Long.class == primitiveType || long.class == primitiveType) {
                    value = n.longValueExact();
                } else if (Short.class == primitiveType || short.class == primitiveType) {
                    value = n.shortValueExact();
                } else if (Byte.class == primitiveType || byte.class == primitiveType) {
                    value = n.byteValueExact();
                }
            } catch (final ArithmeticException e) {
                // Rounding and overflow failures reach callers as IllegalArgumentException, like
                // bad text.
                throw new IllegalArgumentException(e);
            }
        }
        return value;
    }

    private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_BOX = typeMap(boolean.class, Boolean.class,
            byte.class,
            Byte.class, char.class, Character.class, double.class, Double.class, float.class,
            Float.class, int.class, Integer.class, long.class, Long.class, short.class, Short.class);

    /**
     * Declared after PRIMITIVE_TO_BOX so that map is already filled when this runs.
     */
    private static final Map<Class<?>, Class<?>> BOX_TO_PRIMITIVE = invert(PRIMITIVE_TO_BOX);
}
