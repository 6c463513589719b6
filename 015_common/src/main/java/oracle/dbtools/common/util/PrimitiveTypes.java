/*
 * Converts values between text, numbers, dates and booleans and a fixed set of target classes, and
 * tells whether a text or a class counts as numeric. Each valueOf overload first refuses null for
 * primitive targets. It then returns the input unchanged when it already fits the target, and
 * otherwise dispatches on source and target class. The result always passes through cast, which
 * turns a missing result into an IllegalArgumentException. Numeric text goes through a BigDecimal
 * so that integer targets are checked exactly, and arithmetic failures are rethrown as
 * IllegalArgumentException.
 */
package oracle.dbtools.common.util;

import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Utility methods for translating between SQL primitive types and Java primitive types
 */
public final class PrimitiveTypes
{
	private PrimitiveTypes()
	{
		super();
	}

	/**
	 * Strips at most one java.lang., java.math. or java.sql. prefix, then maps the name to a
	 * class. Primitive names give the boxed class, so "int" and "java.lang.Integer" both yield
	 * Integer.class. Null throws NullPointerException and any unlisted name throws
	 * IllegalArgumentException.
	 */
	public static Class<?> classOf(String primitiveTypeName)
	{

		if (primitiveTypeName == null)
			throw new NullPointerException("primitiveType must not be null");

		Class<?> primitiveType = null;
		
		if (primitiveTypeName.startsWith("java.lang."))
			primitiveTypeName = primitiveTypeName.substring("java.lang.".length());
		else if (primitiveTypeName.startsWith("java.math."))
			primitiveTypeName = primitiveTypeName.substring("java.math.".length());
		else if (primitiveTypeName.startsWith("java.sql."))
			primitiveTypeName = primitiveTypeName.substring("java.sql.".length());
		
		if ("String".equals(primitiveTypeName))
		{
			primitiveType = String.class;
		}
		else if ("Integer".equals(primitiveTypeName) || "int".equals(primitiveTypeName))
		{
			primitiveType = Integer.class;
		}
		else if ("Long".equals(primitiveTypeName) || "long".equals(primitiveTypeName))
		{
			primitiveType = Long.class;
		}
		else if ("Boolean".equals(primitiveTypeName) || "boolean".equals(primitiveTypeName))
		{
			primitiveType = Boolean.class;
		}
		else if ("Double".equals(primitiveTypeName) || "double".equals(primitiveTypeName))
		{
			primitiveType = Double.class;
		}
		else if ("BigInteger".equals(primitiveTypeName))
		{
			primitiveType = BigInteger.class;
		}
		else if ("BigDecimal".equals(primitiveTypeName))
		{
			primitiveType = BigDecimal.class;
		}
		else if ("Timestamp".equals(primitiveTypeName))
		{
			primitiveType = Timestamp.class;
		}
		else
			throw new IllegalArgumentException(primitiveTypeName + " is not a supported primitive datatype");
		
		return primitiveType;
		
	}
	
	/**
	 * Null or empty text is false. Otherwise the text must match NUMERIC or equal one of Double's
	 * spellings of infinity or NaN, so "-12.5e3" and "1." pass while ".5", "+1" and " 1" fail.
	 */
	public static boolean isNumeric(CharSequence text)
	{
		if (NullOrEmpty.nullOrEmpty(text))
		{
			return false;
		}

		boolean isNumeric = NUMERIC.matcher(text).matches();
		if (!isNumeric) 
		{
			final String s = text.toString();
			isNumeric = s.equals(POSITIVE_INFINITY) || s.equals(NEGATIVE_INFINITY) || s.equals(NOT_A_NUMBER);
		}
		return isNumeric;
	}
	
	/**
	 * True for the primitive numeric classes and for any subtype of Number, which covers the boxed
	 * types as well as BigInteger and BigDecimal.
	 */
	public static boolean isNumeric(Class<?> type)
	{
		return 
		//TODO: Itterate over the Number classes and make sure they are all accounted for below
			int.class == type || 
			long.class == type || 
			double.class == type || 
			Number.class.isAssignableFrom(type) ||
			short.class == type ||
			double.class == type ||
			byte.class == type ||
			float.class == type;
	}
	
	/**
	 * Null is never primitive; otherwise the instance's runtime class is looked up in
	 * PRIMITIVE_TYPES.
	 */
	public static boolean isPrimitive(Object instance)
	{
		if (instance==null)
			return false;
		Class<?> type = instance.getClass();
		return isPrimitive(type);
	}
	
	/**
	 * The lookup matches exact classes only, so int.class and subclasses of the listed types do
	 * not count.
	 */
	public static boolean isPrimitive(Class<?> type)
	{
		return PRIMITIVE_TYPES.contains(type);
	}
	
	public static String string(Boolean value)
	{
		if (value == null)
		{
			return null;
		}
		
		return value ? "true" : "false";
	}
	
	/**
	 * Booleans are routed through the Boolean overload, every other non-null value uses its own
	 * toString, and null stays null.
	 */
	public static String string(Object value)
	{
		if (value == null)
		{
			return null;
		}
		
		if (value instanceof Boolean)
		{
			return string((Boolean) value);
		}
		
		return value.toString();
	}
	
	/**
	 * Convert text to the specified primitive type
	 * 
	 * @param text the text to convert
	 * @param primitiveType the type to convert to
	 * @return an instance of the primitive type whose value is parsed from the provided text
	 * 
	 */
	public static <T> T valueOf(CharSequence text, Class<T> primitiveType)
	{
		return valueOf(text, primitiveType, false);
	}
	
	/**
	 * With truncateOnOverflow set, Integer and Long targets clamp values above their maximum
	 * instead of failing. Null text gives null for reference targets and throws for primitive
	 * ones. Text that already is an instance of the target, such as a String requested as
	 * CharSequence, is returned unchanged.
	 */
	public static <T> T valueOf(CharSequence text, Class<T> primitiveType, boolean truncateOnOverflow)
	{
		literalValueMustNotBeNull(text, primitiveType);
		
		Object value = null;
		
		if (text != null)
		{
			//Can assign directly
			if (isAssignable(text, primitiveType))
			{
				value = text;
			}
			else
			{
				// Boolean.valueOf yields true only for "true" in any case, so other text becomes
				// false without an error. Timestamp text is parsed by Timestamps into the
				// milliseconds the Timestamp constructor takes, and Reader targets get a
				// StringReader over the text.
				String ch = text.toString();
				if (String.class == primitiveType)
					value = ch;
				else if (isNumeric(primitiveType))
					value = valueOfNumber(ch, primitiveType, truncateOnOverflow);
				else if (Boolean.class == primitiveType || boolean.class == primitiveType)
					value = Boolean.valueOf(ch);
				else if (Timestamp.class == primitiveType)
					value = new Timestamp(Timestamps.valueOf(ch));
				else if (Reader.class == primitiveType)
					value = new StringReader(ch);
				else
					throw new IllegalArgumentException(primitiveType + " is not a supported primitive datatype");
			}
		}
		
		return cast(text, value, primitiveType);
	}
	
	/**
	 * Double targets go straight through Double.valueOf, and its NumberFormatException propagates.
	 * Other targets are parsed into a BigDecimal first so that the exact conversions can reject
	 * fractions and overflow. For example, "1.0" as int gives 1 and "1.5" throws. "3000000000" as
	 * int throws, unless truncateOnOverflow is set, in which case it gives 2147483647. Targets
	 * other than BigDecimal, BigInteger, Integer and Long leave the result null, so cast throws.
	 */
	private static <T> Object valueOfNumber(String ch, Class<T> primitiveType, boolean truncateOnOverflow)
	{
		Object value = null;
		//no double precision don't do this.
		if (Double.class == primitiveType || double.class == primitiveType)
		{
			value = Double.valueOf(ch);
		}
		else
		{
			try
			{
				// Malformed text throws NumberFormatException here, which is itself an
				// IllegalArgumentException. ArithmeticException comes only from the exact
				// conversions below.
				BigDecimal n = new BigDecimal(ch);
				if (BigDecimal.class == primitiveType)
				{
					value = n;
				}
				else if (BigInteger.class == primitiveType)
				{
					value = n.toBigIntegerExact();
				}
				else if (Integer.class == primitiveType || int.class == primitiveType)
				{
					value = (truncateOnOverflow && n.compareTo(new BigDecimal(Integer.MAX_VALUE)) == 1) ? Integer.MAX_VALUE : n.intValueExact();
				}
				else if (Long.class == primitiveType || long.class == primitiveType)
				{
					value = (truncateOnOverflow && n.compareTo(new BigDecimal(Long.MAX_VALUE)) == 1) ? Long.MAX_VALUE : n.longValueExact();
				}
			}
			catch (ArithmeticException e)
			{
				throw new IllegalArgumentException(e);
			}
		}
		return value;
	}
	
	/**
	 * Convert a number to another numeric type or to its String representation
	 * 
	 * @param data a value of some numeric type
	 * @param primitiveType the type to convert to
	 * @return an instance of the primitive type whose value is the same as the provided value
	 * 
	 */
	public static <T> T valueOf(Number data, Class<T> primitiveType)
	{
		// BigDecimal and BigInteger targets are built by widening helpers, and String or
		// CharSequence targets use the number's toString. Any other target is chosen by the
		// source's class: BigDecimal and BigInteger sources get exact or range-checked narrowing,
		// and any other Number gets Java's plain narrowing.
		literalValueMustNotBeNull(data, primitiveType);
		
		Object value = null;
		
		if (data != null)
		{
			//Can assign directly
			if (isAssignable(data, primitiveType))
			{
				value = data;
			}
			else
			{
				try
				{
					if (BigDecimal.class == primitiveType)
					{
						value = toBigDecimal(data);
					}
					else if (BigInteger.class == primitiveType)
					{
						value = toBigInteger(data);
					}
					else if (String.class == primitiveType || CharSequence.class == primitiveType)
					{
						value = data.toString();
					}
					else
					{
						if (data instanceof BigDecimal)
						{
							value = valueOfBigDecimal((BigDecimal) data, primitiveType);
						}
						else if (data instanceof BigInteger)
						{
							value = valueOfBigInteger((BigInteger) data, primitiveType);
						}
						else
						{
							value = valueOfNumber(data, primitiveType);
						}
					}
				}
				catch (ArithmeticException e)
				{
					throw new IllegalArgumentException(e);
				}
			}
		}
		
		return cast(data, value, primitiveType);
	}
	/**
	 * Narrows through Number's xxxValue methods, which do no range check. A Long of 3000000000
	 * requested as int becomes -1294967296, and a Double of 2.7 becomes 2.
	 */
	private static <T> Object valueOfNumber(Number data, Class<T> primitiveType)
	{
		Object value = null;
		if (Double.class == primitiveType || double.class == primitiveType)
			value = data.doubleValue();
		else if (Float.class == primitiveType || float.class == primitiveType)
			value = data.floatValue();
		else if (Integer.class == primitiveType || int.class == primitiveType)
			value = data.intValue();
		else if (Long.class == primitiveType || long.class == primitiveType)
			value = data.longValue();
		else if (Short.class == primitiveType || short.class == primitiveType)
			value = data.shortValue();
		else if (Byte.class == primitiveType || byte.class == primitiveType)
			value = data.byteValue();
		return value;
	}
	/**
	 * Integral targets use the exact conversions, which throw ArithmeticException for a nonzero
	 * fraction or an out-of-range value, such as 1.5 or 40000 requested as short. Double and float
	 * targets round to the nearest representable value.
	 */
	private static <T> Object valueOfBigDecimal(BigDecimal data, Class<T> primitiveType)
	{
		Object value = null;
		if (Double.class == primitiveType || double.class == primitiveType)
			 value = data.doubleValue();
		else if (Float.class == primitiveType || float.class == primitiveType)
			 value = data.floatValue();
		else if (Integer.class == primitiveType || int.class == primitiveType)
			 value = data.intValueExact();
		else if (Long.class == primitiveType || long.class == primitiveType)
			 value = data.longValueExact();
		else if (Short.class == primitiveType || short.class == primitiveType)
			 value = data.shortValueExact();
		else if (Byte.class == primitiveType || byte.class == primitiveType)
			 value = data.byteValueExact();
		return value;
	}
	/**
	 * Integral targets are range-checked first, because BigInteger's plain narrowing keeps only
	 * the low-order bits. A failed check throws IllegalArgumentException directly.
	 */
	private static <T> Object valueOfBigInteger(BigInteger data, Class<T> primitiveType)
	{
		Object value = null;
		if (Double.class == primitiveType || double.class == primitiveType)
			 value = data.doubleValue();
		else if (Float.class == primitiveType || float.class == primitiveType)
			 value = data.floatValue(); 
		else if (Integer.class == primitiveType || int.class == primitiveType)
		{
			rangeCheck(data, MIN_INT, MAX_INT);
			value = data.intValue();
		}
		else if (Long.class == primitiveType || long.class == primitiveType)
		{
			rangeCheck(data, MIN_LONG, MAX_LONG);
			value = data.longValue();
		}
		else if (Short.class == primitiveType || short.class == primitiveType)
		{
			rangeCheck(data, MIN_SHORT, MAX_SHORT);
			value = data.shortValue();
		}
		else if (Byte.class == primitiveType || byte.class == primitiveType)
		{
			rangeCheck(data, MIN_BYTE, MAX_BYTE);
			value = data.byteValue();
		}
		return value;
	}
	/**
	 * Both bounds are inclusive, so 127 passes as a byte and 128 throws.
	 */
	private static void rangeCheck(BigInteger data, BigInteger min, BigInteger max)
	{
		if (data.compareTo(max) > 0 || data.compareTo(min) < 0)
		{
			throw new IllegalArgumentException("Value falls outside range for type");
		}
	}
	/**
	 * Convert the specified data object to the specified primitive type
	 * 
	 * @param data an instance of one of the primitive types supported
	 * @param primitiveType the type to convert to
	 * @return an instance of the specified primitive type whose value is the same as the provided value
	 */
	@SuppressWarnings("unchecked")
	public static <T> T valueOf(Object data, Class<T> primitiveType)
	{
		// An assignable value is returned first. Text, numbers, dates and booleans then go to
		// their own conversions, and a Timestamp is handled as a Date. Any other source type
		// throws.
		literalValueMustNotBeNull(data, primitiveType);
	
		Object value = null;
		
		if (data != null)
		{
			//Can assign directly
			if (isAssignable(data, primitiveType))
			{
				value = data;
			}
			else if (data instanceof CharSequence)
			{
				value = valueOf(data.toString(), primitiveType);
			}
			else if (data instanceof Number)
			{
				value = valueOf((Number) data, primitiveType);
			}
			else if (data instanceof Date)
			{
				value = valueOf((Date) data, primitiveType);
			}
			else if (data instanceof Boolean)
			{
				value = valueOfBoolean(data, primitiveType);
			}
			else
			{
				throw new IllegalArgumentException(primitiveType + " is not a supported primitive datatype");
			}
		}
		return cast(data, value, primitiveType);
	}
	
	public static <T> T valueOf(Date data, Class<T> primitiveType)
	{
		
		// Only Long, long, String and CharSequence targets are converted, apart from assignable
		// ones. Longs get getTime() milliseconds and text comes from Timestamps.toString. Any
		// other target leaves the value null, so cast throws.
		literalValueMustNotBeNull(data , primitiveType);
		
		Object value = null;
		
		if (data != null)
		{
			//Can assign directly
			if (isAssignable(data, primitiveType))
			{
				value = data;
			}
			else
			{
				
				if (Long.class == primitiveType || long.class == primitiveType)
				{
					value = data.getTime();
				}
				else if (String.class == primitiveType || CharSequence.class == primitiveType)
				{
					value = Timestamps.toString(data.getTime());
				}
	
			}
		}

		
		return cast(data, value, primitiveType);
	}
	/**
	 * This is the one place where a null result becomes an error. Null data yields null, because
	 * literal targets were refused earlier, while non-null data with no converted value throws,
	 * naming both classes.
	 */
	private static <T> T cast(Object data, Object value, Class<T> primitiveType)
	{
		if (data != null && value == null)
		{
			throw new IllegalArgumentException("Cannot convert from: " + data.getClass() + " to: " + primitiveType);
		}
		
		@SuppressWarnings("unchecked")
		T unchecked = (T) value;
		return unchecked;
		
	}
	/**
	 * Checks against the runtime class, so a primitive target such as int.class never matches a
	 * boxed Integer and always goes through conversion.
	 */
	private static <T> boolean isAssignable(Object data, Class<T> primitiveType)
	{
		return data != null && (primitiveType.isAssignableFrom(data.getClass()));
	}
	
	/**
	 * A primitive target cannot hold null, and returning null would fail with a
	 * NullPointerException when the caller unboxes it, so null is refused here.
	 */
	private static void literalValueMustNotBeNull(Object data, Class<?> primitiveType)
	{
		if (data == null && LITERAL_TYPES.contains(primitiveType))
		{
			throw new IllegalArgumentException("Cannot cast a null value to: " + primitiveType);
		}
	}
	
	/**
	 * Integral boxed values convert exactly through long. Other numbers go through
	 * BigDecimal.valueOf(double), which uses the double's shortest decimal string, so Double 0.1
	 * becomes 0.1. A NaN or infinite double throws NumberFormatException.
	 */
	private static Object toBigDecimal(Number n)
	{
		Object value;
		if (n instanceof BigInteger)
		{
			value = new BigDecimal((BigInteger) n);
		}
		else if (n instanceof BigDecimal)
		{
			value = n;
		}
		else
		{
			final BigDecimal bigDecimal;
			final BigDecimal maybeLong = representableAsLong(n);
			double asDouble = n.doubleValue();
			
			if (maybeLong == null)
			{
				bigDecimal = BigDecimal.valueOf(asDouble);
			}
			else 
			{
				bigDecimal = maybeLong;
			}	
			value = bigDecimal;
		}
		return value;
	}
	/**
	 * Returns null for anything other than Long, Integer, Short or Byte, which makes toBigDecimal
	 * fall back to the double path.
	 */
	private static BigDecimal representableAsLong(Number n)
	{
		BigDecimal maybeLong = null;
		if (n instanceof Long || n instanceof Integer || n instanceof Short
				|| n instanceof Byte)
		{
			maybeLong = BigDecimal.valueOf((long) n.longValue());
		}
		return maybeLong;
	}
	
	/**
	 * A BigDecimal source must have no fractional part, or toBigIntegerExact throws
	 * ArithmeticException. Every other number goes through longValue, so a Double of 2.7 becomes
	 * 2.
	 */
	private static Object toBigInteger(Number n)
	{
		Object value;
		if (n instanceof BigDecimal)
		{
			value = ((BigDecimal) n).toBigIntegerExact();
		}
		else
		{
			value = BigInteger.valueOf(n.longValue());
		}
		
		return value;
	}
	
	/**
	 * Booleans convert only to themselves or to the text "true" or "false"; any other target
	 * throws.
	 */
	private static <T> Object valueOfBoolean(Object data, Class<T> primitiveType)
	{
		//Convert to a String
		Object value = null;
		if (Boolean.class == primitiveType || boolean.class == primitiveType)
		{
			value = data;
		}
		else if (String.class == primitiveType || CharSequence.class == primitiveType)
		{
			value = Boolean.toString((Boolean) data);
		}
		else
		{
			throw new IllegalArgumentException(primitiveType + " is not a supported primitive datatype");
		}
		return value;
	}
	
	/**
	 * Accepts an optional minus sign, digits, an optional dot with digits, and an optional
	 * exponent whose digits may be empty. A leading plus, a leading dot and surrounding whitespace
	 * are all rejected.
	 */
	private static final Pattern NUMERIC = Pattern.compile("^-?[0-9]+(\\.?[0-9]*)?([eE][-+]?[0-9]*)?$");
	/**
	 * These are Double.toString's spellings, which Double.valueOf also accepts, so isNumeric
	 * agrees with the double parser on them.
	 */
	private static final String POSITIVE_INFINITY = Double.toString(Double.POSITIVE_INFINITY);
	private static final String NEGATIVE_INFINITY = Double.toString(Double.NEGATIVE_INFINITY);
	private static final String NOT_A_NUMBER = Double.toString(Double.NaN);
	
	private static final BigInteger MAX_LONG = BigInteger.valueOf(Long.MAX_VALUE);
	private static final BigInteger MIN_LONG = BigInteger.valueOf(Long.MIN_VALUE);
	private static final BigInteger MAX_INT = BigInteger.valueOf(Integer.MAX_VALUE);
	private static final BigInteger MIN_INT = BigInteger.valueOf(Integer.MIN_VALUE);
	private static final BigInteger MAX_SHORT = BigInteger.valueOf(Short.MAX_VALUE);
	private static final BigInteger MIN_SHORT = BigInteger.valueOf(Short.MIN_VALUE);
	private static final BigInteger MAX_BYTE = BigInteger.valueOf(Byte.MAX_VALUE);
	private static final BigInteger MIN_BYTE = BigInteger.valueOf(Byte.MIN_VALUE);
	
	private static final List<Class<?>> PRIMITIVE_TYPES = Arrays.asList(
		String.class,
		Long.class,
		Integer.class,
		Boolean.class,
		Double.class,
		Timestamp.class,
		BigDecimal.class,
		BigInteger.class,
		Character.class);
	/**
	 * Primitive targets for which null input is refused.
	 */
	private static final List<Class<?>> LITERAL_TYPES = Arrays.asList(
		long.class ,
		double.class ,
		boolean.class ,
		int.class ,
		byte.class ,
		short.class ,
		float.class ,
		char.class);
}
