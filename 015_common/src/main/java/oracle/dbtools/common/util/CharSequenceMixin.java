/*
 * Implements CharSequence by delegating charAt, length and subSequence to a backing sequence: the
 * one passed to the constructor or, when none is given, the subclass's own toString(). Equality
 * with any CharSequence compares the backing text against the other's string form, and hashCode is
 * the backing text's hash.
 */
package oracle.dbtools.common.util;

import java.io.Serializable;
import java.util.Objects;

public abstract class CharSequenceMixin implements CharSequence, Serializable
{
	private final CharSequence text;

	protected CharSequenceMixin()
	{
		this.text = null;
	}

	protected CharSequenceMixin(CharSequence text)
	{
		this.text = text;
	}

	@Override
	public final char charAt(int index)
	{
		return text().charAt(index);
	}

	public boolean equals(CharSequence text)
	{
		return Objects.equals(text(), text == null ? null : text.toString());
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (obj instanceof CharSequence)
			return equals((CharSequence) obj);

		return super.equals(obj);
	}

	@Override
	public int hashCode()
	{
		return text().hashCode();
	}

	@Override
	public final int length()
	{
		return text().length();
	}

	@Override
	public final CharSequence subSequence(int start, int end)
	{
		return text().subSequence(start, end);
	}

	@Override
	public String toString()
	{
		// A subclass built with the no-argument constructor must override toString, since text()
		// then calls it for every read.
		if (text == null)
			throw new IllegalStateException(getClass() + " must override #toString()");
		return text.toString();
	}

	protected final CharSequence text()
	{
		CharSequence text = this.text == null ? toString() : this.text;
		return text;
	}

	private static final long serialVersionUID = -4455590385023973205L;
}
