/*
 * Classifies a class as one of the eight wrapper types, as PRIMITIVE for any primitive class, or
 * as REFERENCE otherwise; each constant keeps its primitive class for the reverse lookup through
 * Primitive.
 */
package oracle.dbtools.plugin.api.types;

/**
 * All object wrapper types.
 * <p>
 * {@link #PRIMITIVE} stands for any primitive type itself and
 * {@link #REFERENCE} for any other reference type.
 */

public enum PrimitiveWrapper {

	BOOLEAN(Boolean.class, boolean.class), 
	BYTE(Byte.class, byte.class), 
	CHARACTER(Character.class, char.class), 
	DOUBLE(Double.class, double.class), 
	FLOAT(Float.class, float.class), 
	INTEGER(Integer.class, int.class), 
	LONG(Long.class, long.class),
	/**
	 * PRIMITIVE holds no primitive class, so primitive() passes null to Primitive.valueOf and gets
	 * REFERENCE.
	 */
	PRIMITIVE(Void.class, null),
	REFERENCE(Object.class, Object.class), 
	SHORT(Short.class, short.class);

	public Class<?> type() {
		return type;
	}

	public Primitive primitive() {
		return Primitive.valueOf(primitive);
	}

	public boolean isWrapper() {
		return REFERENCE != this && PRIMITIVE != this;
	}

	/**
	 * The primitive check runs first, so int.class answers PRIMITIVE rather than INTEGER; a null
	 * type throws NullPointerException here.
	 */
	public static PrimitiveWrapper valueOf(Class<?> type) {
		if (type.isPrimitive()) {
			return PRIMITIVE;
		}
		if (Boolean.class == type) {
			return BOOLEAN;
		}
		if (Byte.class == type) {
			return BYTE;
		}
		if (Character.class == type) {
			return CHARACTER;
		}
		if (Double.class == type) {
			return DOUBLE;
		}
		if (Float.class == type) {
			return FLOAT;
		}
		if (Integer.class == type) {
			return INTEGER;
		}
		if (Long.class == type) {
			return LONG;
		}
		if (Short.class == type) {
			return SHORT;
		}
		return REFERENCE;
	}

	private PrimitiveWrapper(Class<?> type, Class<?> primitive) {
		this.primitive = primitive;
		this.type = type;
	}

	private final Class<?> primitive;

	private Class<?> type;
}
