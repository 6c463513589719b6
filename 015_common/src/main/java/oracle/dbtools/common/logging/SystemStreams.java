/*
 * Wraps any Appendable as a PrintWriter and records whether it is the process's standard error or
 * output stream, so callers such as SystemLogSink can tell console targets apart. err and out
 * build a SystemPrintWriter carrying that flag, and isSystem reads it back, falling back to an
 * identity check for unwrapped streams. PrintStreams are adapted through an encoding writer; other
 * Appendables receive each write as a String.
 */
package oracle.dbtools.common.logging;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;

import oracle.dbtools.common.util.Text;

public final class SystemStreams
{
  public static PrintWriter err(Appendable stream)
  {
    return stream(stream, SYSTEM_ERR);
  }

  public static boolean isSystem(Appendable stream)
  {
    if (stream instanceof SystemPrintWriter)
    {
      return ((SystemPrintWriter) stream).isSystemStream();
    }

    // For unwrapped streams this compares against the current System.err and System.out, which can
    // differ from the ones captured at class load if they were reassigned.
    return (System.err == stream) || (System.out == stream);
  }

  public static PrintWriter out(Appendable stream)
  {
    return stream(stream, SYSTEM_OUT);
  }

  /**
   * The flag is true only when stream is the same object as the PrintStream captured at class
   * load, so out(System.err) gives false; a null stream gives null.
   */
  private static SystemPrintWriter stream(Appendable stream, PrintStream system)
  {
    if (stream == null) return null;

    if (stream instanceof PrintStream)
      return new SystemPrintWriter(new PrintStreamWriter((PrintStream) stream), //
        stream == system);

    return new SystemPrintWriter(new AppendableWriter(stream), false);
  }

  private static final PrintStream SYSTEM_ERR = System.err;
  private static final PrintStream SYSTEM_OUT = System.out;

  private static class AppendableWriter extends Writer
  {

    @Override
    public void close() throws IOException
    {
      // Close and flush pass through only when the target supports them; otherwise they do
      // nothing.
      if (target instanceof Closeable) 
        ((Closeable) target).close();
    }

    @Override
    public void flush() throws IOException
    {
      if (target instanceof Flushable) 
        ((Flushable) target).flush();
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException
    {
      target.append(new String(cbuf, off, len));
    }

    AppendableWriter(Appendable target)
    {
      this.target = target;
    }

    private final Appendable target;

  }

  private static class PrintStreamWriter extends Writer
  {
    @Override
    public void write(char[] cbuf, int off, int len) throws IOException
    {
      // Passed on at once, as writing to the PrintStream itself would be.
      target.write(cbuf, off, len);
      target.flush();
    }

    @Override
    public void flush() throws IOException
    {
      target.flush();
    }

    @Override
    public void close() throws IOException
    {
      target.close();
    }

    PrintStreamWriter(PrintStream target)
    {
      // Characters are encoded with Text.defaultCharset() before they reach the PrintStream.
      this.target = new OutputStreamWriter(target, Text.defaultCharset());
    }

    private final OutputStreamWriter target;
  }

  private static final class SystemPrintWriter extends PrintWriter
  {
    final boolean isSystemStream()
    {
      return isSystemStream;
    }

    SystemPrintWriter(Writer out, boolean isSystemStream)
    {
      super(out);
      this.isSystemStream = isSystemStream;
    }

    private final boolean isSystemStream;
  }

}
