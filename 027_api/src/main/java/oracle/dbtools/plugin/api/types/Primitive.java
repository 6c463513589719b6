/*
 * Classifies a Java class as one of the eight primitive types, or as REFERENCE for anything else,
 * and pairs each with its wrapper class, which wrapper() maps into PrimitiveWrapper. The value
 * accessors unbox an already boxed object.
 */
package oracle.dbtools.plugin.api.types;

public enum Primitive {

	BOOLEAN(boolean.class, Boolean.class), 
	BYTE(byte.class, Byte.class), 
	CHAR(char.class, Character.class),
	DOUBLE(double.class, Double.class), 
	FLOAT(float.class, Float.class), 
	INT(int.class, Integer.class), 
	LONG(long.class, Long.class),
	REFERENCE(Object.class, Object.class), 
	SHORT(short.class, Short.class),
	
	;
	
	/**
	 * Looks up the stored wrapper class, e.g. INT holds Integer.class and answers INTEGER, while
	 * REFERENCE holds Object.class and answers PrimitiveWrapper.REFERENCE.
	 */
	public PrimitiveWrapper wrapper() {
		return PrimitiveWrapper.valueOf(wrapper);
	}

	/**
	 * The cast depends only on the method, not on the constant it is called on; a value of another
	 * type throws ClassCastException, and null throws NullPointerException when unboxed.
	 */
	public boolean booleanValue(Object value) {
		return Boolean.class.cast(value).booleanValue();
	}

	public byte byteValue(Object value) {
		return Byte.class.cast(value).byteValue();
	}

	public char charValue(Object value) {
		return Character.class.cast(value).charValue();
	}

	public double doubleValue(Object value) {
		return Double.class.cast(value).doubleValue();
	}

	public float floatValue(Object value) {
		return Float.class.cast(value).floatValue();
	}

	public int intValue(Object value) {
		return Integer.class.cast(value).intValue();
	}

	public final boolean isPrimitive() {
		return REFERENCE != this;
	}

	public long longValue(Object value) {
		return Long.class.cast(value).longValue();
	}

	public short shortValue(Object value) {
		return Short.class.cast(value).shortValue();
	}

	public Class<?> wrapperType() {
		return wrapper;
	}

	public Class<?> type() {
		return type;
	}

	/**
	 * Matches by identity against primitive classes only, so a wrapper such as Integer.class, or
	 * null, falls through to REFERENCE.
	 */
	public static Primitive valueOf(Class<?> type) {
		if (boolean.class == type) {
			return BOOLEAN;
		}
		if (byte.class == type) {
			return BYTE;
		}
		if (char.class == type) {
			return CHAR;
		}
		if (double.class == type) {
			return DOUBLE;
		}
		if (float.class == type) {
			return FLOAT;
		}
		if (int.class == type) {
			return INT;
		}
		if (long.class == type) {
			return LONG;
		}
		if (short.class == type) {
			return SHORT;
		}
		return REFERENCE;
	}

	private Primitive(Class<?> type, Class<?> wrapper) {
		this.type = type;
		this.wrapper = wrapper;
	}

	private final Class<?> type;

	private final Class<?> wrapper;
}
