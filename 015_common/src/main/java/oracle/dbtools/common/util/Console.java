/*
 * Provides one console abstraction over three back ends: the JVM's system console, standard input
 * and output, and arbitrary Reader/Appendable pairs. instance() hands out a single shared console
 * chosen when the class loads, while the using factories build stream-backed consoles, including a
 * RecordingConsole that reads from a fixed string and keeps everything written for later
 * inspection. Prompting reads always write the prompt first, then read one line with the line
 * terminator removed.
 */
package oracle.dbtools.common.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOError;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.Formatter;

public abstract class Console implements PrintTrait
{
	/**
	 * Evaluated once at class load; true when the JVM has no attached console, as when input or
	 * output is redirected.
	 */
	private final static boolean NO_CONSOLE = null == System.console();
	/**
	 * True only when the system property is set to "true"; Boolean.getBoolean yields false for
	 * absent or other values.
	 */
	private final static Boolean USE_STANDARD = Boolean.getBoolean("oracle.dbtools.common.util.Console.USE_STANDARD");

	public void format(String text)
	{
		// The text still goes through the formatter, so a literal percent sign must be written as
		// %%.
		format(text, new Object[0]);
	}

	@Override
	public abstract Console format(String fmt, Object... args);

	@Override
	public Console printf(String fmt, Object... args)
	{
		return format(fmt, args);
	}

	public abstract String readLine(String fmt);

	public abstract char[] readPassword(String fmt);

	public static Console instance()
	{
		return INSTANCE;
	}

	public static final Console using(Readable input, Appendable output)
	{
		return new StreamConsole(input, output);
	}

	public static final Console using(Reader input, Appendable output)
	{
		return new StreamConsole(input, output);
	}

	public final static RecordingConsole using(String input)
	{
		return new RecordingConsole(new StringReader(input));
	}

	private static Console createConsole()
	{
		java.io.Console c = System.console();
		return c == null ? null : new SystemConsole(c);
	}

	private static Console createStandard()
	{
		// Autoflush is on, and each write below also flushes so prompts appear before input is
		// read.
		final PrintWriter pw = new PrintWriter(System.out, true);
		return new Console() {
			@Override
			public Console append(String text) throws IOException
			{
				pw.append(text);
				return this;
			}

			@Override
			public void format(String fmt)
			{
				pw.format(fmt).flush();
			}

			@Override
			public Console format(String fmt, Object... args)
			{
				pw.format(fmt, args).flush();
				return this;
			}

			@Override
			public Console printf(String fmt, Object... args)
			{
				pw.printf(fmt, args).flush();
				return this;
			}

			@Override
			public String readLine(String fmt)
			{
				format(fmt);
				try
				{
					return readLine();
				}
				catch (IOException e)
				{
					throw new IOError(e);
				}
			}

			@Override
			public char[] readPassword(String fmt)
			{
				format(fmt);
				String pwd;
				try
				{
					pwd = readLine();
				}
				catch (IOException e)
				{
					throw new IOError(e);
				}
				return pwd.toCharArray();
			}

			private String readLine() throws IOException, EOFException
			{
				// Bytes are collected from System.in up to a newline or end of input and decoded
				// with the platform default charset.
				ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
				int b;
				for (;;)
				{
					b = System.in.read();
					if (b == -1 || b == '\n')
					{
						break;
					}
					lineBuffer.write(b);
				}
				byte[] line = lineBuffer.toByteArray();
				int len = line.length;
				// End of input with nothing read is reported as EOFException; an empty line, a user
				// just pressing Enter, is an empty string.
				if (len == 0 && b == -1)
				{
					throw new EOFException();
				}
				// Drops a trailing carriage return so Windows line endings match: input "ab\r\n"
				// collects a, b, 0x0D, len becomes 2 and the result is "ab".
				if (len > 0 && line[len - 1] == 0x0D)
				{
					len--;
				}
				return new String(line, 0, len);
			}
		};
	}

	/**
	 * Declared after the two flags so they are already set during static initialisation;
	 * createConsole is reached only when System.console() was non-null, so INSTANCE is not null
	 * here.
	 */
	private static final Console INSTANCE = USE_STANDARD || NO_CONSOLE ? createStandard() : createConsole();

	/**
	 * Stream console whose output goes to an in-memory buffer; toString returns everything written
	 * so far.
	 */
	public static class RecordingConsole extends Console
	{
		private final StringBuilder output = new StringBuilder();
		private final StreamConsole target;

		private RecordingConsole(Reader input)
		{
			target = new StreamConsole(input, output);
		}

		@Override
		public RecordingConsole append(String text) throws IOException
		{
			target.append(text);
			return this;
		}

		@Override
		public RecordingConsole format(String fmt, Object... args)
		{
			target.format(fmt, args);
			return this;
		}

		@Override
		public String readLine(String fmt)
		{
			return target.readLine(fmt);
		}

		@Override
		public char[] readPassword(String fmt)
		{
			return target.readPassword(fmt);
		}

		@Override
		public String toString()
		{
			return output.toString();
		}
	}

	private static class StreamConsole extends Console
	{
		private final Formatter formatter;
		private final Reader input;

		/**
		 * A Readable is adapted to a Reader through ReadableReader before delegating to the Reader
		 * constructor.
		 */
		StreamConsole(final Readable in, final Appendable out)
		{
			this(ReadableReader.asReader(in), out);
		}

		StreamConsole(final Reader in, final Appendable out)
		{
			formatter = new Formatter(out);
			input = in;
		}

		@Override
		public StreamConsole append(String text) throws IOException
		{
			// Written through %s so any percent signs in text are output literally.
			formatter.format("%s", text).flush();
			return this;
		}

		@Override
		public StreamConsole format(String fmt, Object... args)
		{
			// Every formatted write ends with a newline, so format("x=%d", 1) writes "x=1\n" and a
			// readLine prompt sits on its own line.
			formatter.format(fmt, args).format("\n").flush();
			return this;
		}

		@Override
		public String readLine(String fmt)
		{
			format(fmt);
			try
			{
				return readLine();
			}
			catch (IOException e)
			{
				throw new IOError(e);
			}
		}

		@Override
		public char[] readPassword(String fmt)
		{
			format(fmt);
			String pwd;
			try
			{
				pwd = readLine();
			}
			catch (IOException e)
			{
				throw new IOError(e);
			}
			return pwd.toCharArray();
		}

		private String readLine() throws IOException, EOFException
		{
			StringBuilder lineBuffer = new StringBuilder();
			int b;
			for (;;)
			{
				b = input.read();
				if (b == -1 || b == '\n')
				{
					break;
				}
				// Reads characters, not bytes, so decoding is left to the Reader.
				lineBuffer.append((char) b);
			}
			int len = lineBuffer.length();
			if (len == 0 && b == -1)
			{
				// As in the standard console, end of input with nothing read throws EOFException;
				// an empty line is an empty string.
				throw new EOFException();
			}
			if (len > 0 && lineBuffer.charAt(len - 1) == '\r')
			{
				lineBuffer.deleteCharAt(len - 1);
			}
			return lineBuffer.toString();
		}
	}

	private final static class SystemConsole extends Console
	{
		private final java.io.Console c;

		private SystemConsole(java.io.Console c)
		{
			this.c = c;
		}

		@Override
		public SystemConsole append(String text) throws IOException
		{
			c.format("%s", text);
			return this;
		}

		@Override
		public void format(String text)
		{
			c.format(text);
		}

		@Override
		public SystemConsole format(String fmt, Object... args)
		{
			c.format(fmt, args);
			return this;
		}

		@Override
		public SystemConsole printf(String fmt, Object... args)
		{
			c.printf(fmt, args);
			return this;
		}

		@Override
		public String readLine(String fmt)
		{
			return c.readLine(fmt);
		}

		@Override
		public char[] readPassword(String format)
		{
			// java.io.Console reads the password with echo disabled.
			return c.readPassword(format);
		}
	}
}
