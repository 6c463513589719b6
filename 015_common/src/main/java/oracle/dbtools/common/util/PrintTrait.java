/*
 * Gives any text sink the print, println, printf and write methods of PrintStream, all funnelling
 * into the single abstract append(String). Characters and char arrays are wrapped in a CharBuffer
 * and passed to append(CharSequence), which converts them to a String. format builds a fresh
 * Formatter over this object on each call, so formatted output also arrives through append.
 * Implementers supply append(String) and may override locale() to change how format and
 * Translatable text are rendered.
 */
package oracle.dbtools.common.util;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.Formatter;
import java.util.Locale;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Defines the same printing and formatting methods as the PrintStream
 * class but on text outputs only
 */
public interface PrintTrait extends Appendable
{
	char NEW_LINE = '\n';
	
	/**
	 * Default implementation, delegates to the CharSequence appendable method
	 */
	@Override
	public default Appendable append(char c) throws IOException
	{
		final char[] buf = new char[1];
		buf[0] = c;
		final CharSequence csq = CharBuffer.wrap(buf);
		return append(csq);
	}
	
	/**
	 * Appends the String representation of the CharSequence
	 * @param csq The source CharSequence
	 */
	@Override
	public default Appendable append(CharSequence csq) throws IOException
	{
		// The conditional has type String, so this call resolves to the abstract append(String)
		// rather than recursing. A null csq reaches the implementation as null.
		return append(csq == null ? null : csq.toString());
	}

	/**
	 * Appends the String representation of the start to end range
	 * @param csq The source CharSequence
	 * @param start The start index of the subsequence
	 * @param end The end index of the subsequence (exclusive)
	 */
	@Override
	public default Appendable append(CharSequence csq, int start, int end) throws IOException
	{
		// Bounds follow CharSequence.subSequence: end is exclusive, and invalid bounds throw
		// IndexOutOfBoundsException.
		final CharSequence text = csq.subSequence(start, end);
		return append(text);
	}
	
	/**
	 * Every default method ends up here.
	 */
	public PrintTrait append(String text) throws IOException;
	
	public default PrintTrait format(Locale locale, String format, Object ... args) throws IOException
	{
		// Formatter catches an IOException thrown by append and keeps it for its ioException()
		// method, so a sink error is not rethrown from this method.
		final Formatter formatter = formatter();
		formatter.format(locale, format, args);
		return this;
	}
	public default PrintTrait format(String format, Object ... args) throws IOException
	{
		return format(locale(), format, args);
	}
	
	public default Formatter formatter()
	{
		return new Formatter(this);
	}

	public default Locale locale()
	{
		return Locale.getDefault();
	}
	

	public default PrintTrait print(boolean value) throws IOException
	{
		return write(String.valueOf(value));
	}
	
	public default PrintTrait print(char value) throws IOException
	{
		append(value);
		return this;
	}
	public default PrintTrait print(char[] value) throws IOException
	{
		return write(String.valueOf(value));
	}
	public default PrintTrait print(double value) throws IOException
	{
		return write(String.valueOf(value));
	}
	public default PrintTrait print(float value) throws IOException
	{
		return write(String.valueOf(value));
	}
	public default PrintTrait print(int value) throws IOException
	{
		return write(String.valueOf(value));
	}
	public default PrintTrait print(long value) throws IOException
	{
		return write(String.valueOf(value));
	}
	public default PrintTrait print(Object value) throws IOException
	{
		return write(String.valueOf(value));
	}
	public default PrintTrait print(String value) throws IOException
	{
		// A null String prints as "null", matching String.valueOf in the other overloads.
		return write(value == null ? "null" : value);
	}
	
	public default PrintTrait print(Translatable text) throws IOException
	{
		return print(text.toString(locale()));
	}
	
	public default PrintTrait printf(Locale locale,String format, Object ... args) throws IOException
	{
		return format(locale, format, args);
	}
	
	public default PrintTrait printf(String format, Object ... args) throws IOException
	{
		return format(format, args);
	}
	
	public default PrintTrait println() throws IOException
	{
		return write('\n');
	}
	public default PrintTrait println(boolean value) throws IOException
	{
		return println(String.valueOf(value));
	}
	
	public default PrintTrait println(char value) throws IOException
	{
		return println(String.valueOf(value));
	}
	public default PrintTrait println(char[] value) throws IOException
	{
		return println(String.valueOf(value));
	}
	public default PrintTrait println(double value) throws IOException
	{
		return println(String.valueOf(value));
	}
	public default PrintTrait println(float value) throws IOException
	{
		return println(String.valueOf(value));
	}
	public default PrintTrait println(int value) throws IOException
	{
		return println(String.valueOf(value));
	}
	public default PrintTrait println(long value) throws IOException
	{
		return println(String.valueOf(value));
	}
	public default PrintTrait println(Object value) throws IOException
	{
		return println(String.valueOf(value));
	}
	public default PrintTrait println(String value) throws IOException
	{
		// Prints the text and then a single '\n'; the platform line separator is not used.
		return print(value).println();
	}

	public default PrintTrait println(Translatable text) throws IOException
	{
		return println(text.toString(locale()));
	}
	
	public default PrintTrait write(char[] text) throws IOException
	{
		final CharSequence csq = CharBuffer.wrap(text);
		append(csq);
		return this;
	}
	public default PrintTrait write(char[] text, int offset, int length) throws IOException
	{
		final CharSequence csq = CharBuffer.wrap(text, offset, length);
		append(csq);
		return this;
	}
	public default PrintTrait write(int c) throws IOException
	{
		final char text = (char) c;
		append(text);
		return this;
	}
	public default PrintTrait write(String text) throws IOException
	{
		append(text);
		return this;
	}
	public default PrintTrait write(String text, int offset, int length) throws IOException
	{
		// Converts the length into an exclusive end index, so write("abcdef", 2, 3) appends "cde".
		append(text, offset, offset + length);
		return this;
	}
}
