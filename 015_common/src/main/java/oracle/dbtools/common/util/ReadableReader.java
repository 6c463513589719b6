/*
 * Adapts a Readable to the Reader API. Reads fill the caller's array through a CharBuffer view,
 * and close closes the source only when it is AutoCloseable.
 */
package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

public final class ReadableReader extends Reader
{
	private final Readable target;

	private ReadableReader(Readable target)
	{
		this.target = target;
	}

	@Override
	public void close() throws IOException
	{
		if (target instanceof AutoCloseable)
		{
			try
			{
				((AutoCloseable) target).close();
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (RuntimeException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				// Other checked exceptions are wrapped so that they fit Reader.close's signature.
				throw new IOException(e);
			}
		}
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException
	{
		CharBuffer buf = CharBuffer.wrap(buffer, offset, length);
		// The CharBuffer view writes straight into the caller's array, and the count, or -1 at end
		// of input, is passed through unchanged.
		int count = target.read(buf);
		return count;
	}
	
	public static ReadableReader asReader(final Readable readable)
	{
		ReadableReader reader;
		if (readable == null)
		{
			reader = null;
		}
		else
		{
			reader = new ReadableReader(readable);
		}
		return reader;
	}
}
