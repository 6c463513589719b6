/*
 * Adapts a plain InputStream to the ServletInputStream type; servletStream returns a stream that
 * already has that type as it is and wraps any other. Reads and close go straight to the wrapped
 * stream, and the non-blocking methods pass through only when the target is itself a servlet
 * stream.
 */
package oracle.dbtools.http.servlet;

import static oracle.dbtools.fs.Unimplemented.unimplemented;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import oracle.dbtools.common.util.Closeables;

final class ServletInStream extends ServletInputStream
{
  public void close() throws IOException
  {
    Closeables.close(target);
  }


  public boolean isFinished()
  {
    if (target instanceof ServletInputStream)
    {
      return ((ServletInputStream)target).isFinished();
    }

    unimplemented();
    return false;
  }


  public boolean isReady()
  {
    if (target instanceof ServletInputStream)
    {
      return ((ServletInputStream)target).isReady();
    }

    unimplemented();
    return false;
  }


  /**
   * Only the single-byte read is overridden, so the inherited bulk reads loop through this method
   * and end with -1 at end of stream.
   */
  public int read() throws IOException
  {
    return target.read();
  }


  public void setReadListener(ReadListener readListener)
  {
    if (target instanceof ServletInputStream)
    {
      ((ServletInputStream)target).setReadListener(readListener);
    }
    else
    {
      unimplemented();
    }
  }

  
  private ServletInStream(InputStream target)
  {
    this.target = target;
  }


  private final InputStream target;


  /**
   * The private constructor means this is the only way to build the wrapper.
   */
  static ServletInputStream servletStream(InputStream target)
  {
    if (target instanceof ServletInputStream)
    {
      return (ServletInputStream)target;
    }
    
    return new ServletInStream(target);
  }

}
