/*
 * Exposes a plain OutputStream as a ServletOutputStream and records whether any byte has been
 * written.
 */
package oracle.dbtools.http.servlet;

import static oracle.dbtools.fs.Unimplemented.unimplemented;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class ServletOutputStreamAdaptor extends ServletOutputStream
{
  /**
   * {@inheritDoc}
   */
  public boolean isReady()
  {
    unimplemented();
    return false;
  }

  
  /**
   * {@inheritDoc}
   * <br>
   * This implementation ignores the listener.
   */
  public void setWriteListener(WriteListener writeListener)
  {
    // Not currently implemented.
    unimplemented();
  }


  /**
   * {@inheritDoc}
   */
  public void write(int b) throws IOException
  {
    // The flag is set only after the write returns, so a failing write leaves the stream
    // uncommitted; the inherited array writes call this method for each byte, so they commit too.
    target.write(b);
    committed = true;
  }


  public boolean isCommitted()
  {
    return committed;
  }


  public ServletOutputStreamAdaptor(OutputStream target)
  {
    this.target = target;
  }

  
  private boolean committed = false;
  private final OutputStream target;

}
