package oracle.dbtools.http.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.ords.embed.http.ReadableHttpServletResponse;

/**
 * Response held entirely in memory, so its status, headers, cookies and body can be read back
 * after the servlet has written them.
 */
public class SyntheticHttpResponse extends NormalizedServletResponse implements HttpServletResponse, ReadableHttpServletResponse
{
  public SyntheticHttpResponse(HttpServletRequest request, ContentTypes contentTypes)
  {
    this(request, contentTypes, new Delegate());
  }
  
  
  protected SyntheticHttpResponse(HttpServletRequest request, ContentTypes contentTypes, Delegate delegate)
  {
    super(request, contentTypes, delegate);
  }


  /**
   * Returns the body of this response as a string,
   * or "binary body" if it cannot be read.
   */
  public String getBody()
  {
    try
    {
      // Flushing first makes sure buffered writes are in the byte buffer. Any IOException from
      // flushing or reading yields the fixed text instead.
      flushBuffer();
      return StreamCopy.string(getBodyStream());
    }
    catch (IOException ex)
    {
      return "binary body";
    }
  }


  public InputStream getBodyStream()
  {
    return delegate().body();
  }


  /**
   * Returns a map of the cookies set by this response.
   *
   * <br>Any attributes of the cookie will be ignored.
   *
   * Relies on {@linkplain HttpCookie#parse(String)} for parsing.
   *
   * @return a map of the cookies set by this response.
   */
  public Map<String,String> getCookies()
  {
    // Insertion order is kept. A later Set-Cookie with the same name overwrites the value but
    // keeps the first position.
    Map<String,String> cookies = new LinkedHashMap<>();
    for (final Map.Entry<? extends CharSequence,String> header : getHeaders().entries())
    {
      if (HttpHeader.SET_COOKIE.matches(header.getKey()))
      {
        final String text = header.getValue();
        // HttpCookie.parse throws IllegalArgumentException on a malformed header, and that
        // exception reaches the caller.
        final List<HttpCookie> values = HttpCookie.parse(text);
        for (final HttpCookie cookie : values)
        {
          cookies.put(cookie.getName(), cookie.getValue());
        }
      }
    }

    return cookies;
  }

  
  /**
   * Returns the headers used by this response.
   * @return the headers used by this response.
   */
  @Override
  public EntityHeaders getHeaders()
  {
    // We should have headers with final status regardless of whether out or writer was called
    try
    {
      flushBuffer();
    }
    catch (IOException ex)
    {
      // The IOException is rethrown unchecked because getHeaders declares none.
      throw new RuntimeException(ex);
    }

    return delegate().headers();
  }

  
  /**
   * Returns the HTTP status message of this response.
   */
  public String getMessage()
  {
    return delegate().message;
  }

  
  @Override
  protected Delegate delegate()
  {
    return (Delegate)super.delegate();
  }

  
  // ============================================================
  
  
  protected static class Delegate implements HttpServletResponseDelegate
  {
    @Override
    public void addHeader(String name, String value)
    {
      headers.add(name, value);
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public void flushBuffer() throws IOException
    {
      // committed is set even when no stream was ever created, so a flush with no body still
      // blocks reset and resetBuffer.
      if (stream != null)
      {
        stream.flush();
      }
  
      committed = true;
    }
  
  
    /**
     * Always returns zero.
     */
    @Override
    public int getBufferSize()
    {
      return 0;
    }
    
    
    @Override
    public final ServletOutputStream getOutputStream(int bufferSize) throws IOException
    {
      // The stream is created once. Later calls return the same stream and ignore bufferSize.
      if (stream == null)
      {
        stream = new ServletOutputStreamAdaptor(outputStream(bufferSize));
      }
      return stream;
    }
    
    
    @Override
    public final boolean isCommitted()
    {
      return committed;
    }
  
  
    /**
     * Clear headers and buffer of this response.
     * This method should not be invoked after the response has completed.
     */
    @Override
    public void reset()
    {
      // Only headers and the stream are reset; the status message keeps its value.
      if (committed)
      {
        throw new IllegalStateException();
      }
      headers = Entities.headers();
      resetBuffer();
    }
  
  
    /*
     * This method discards the current output stream
     * and headers remain unchanged.  This operation should only
     * be invoked before the response has completed.
     *
     * @throws IllegalStateException if called after the response has completed.
     */
    @Override
    public void resetBuffer()
    {
      if (committed)
      {
        throw new IllegalStateException();
      }
      // The next getOutputStream call creates a new adaptor and, through outputStream, a new byte
      // buffer.
      stream = null;
      bytes = null;
    }


  
    /**
     * {@inheritDoc}
     * <br>
     * This implementation sets the reason message to the
     * value from {@link HttpStatusCode#message(int)}.
     */
    @Override
    public void setStatus(int sc)
    {
      // Only the reason text is stored in this delegate.
      message = HttpStatusCode.message(sc);
    }

    
    protected EntityHeaders headers()
    {
      return headers.build();
    }
    
    
    protected OutputStream outputStream(int bufferSize) throws IOException
    {
      // Initial capacity is twice the buffer size, e.g. 4096 gives 8192 bytes, and 0 starts empty
      // and grows. A negative size makes ByteArrayOutputStream throw IllegalArgumentException.
      bytes = new ByteArrayOutputStream(bufferSize * 2);
      return bytes;
    }
    
    
    InputStream body()
    {
      // If no output stream was ever requested, the body is empty.
      if (bytes == null)
      {
        return StreamCopy.emptyStream();
      }
  
      try
      {
        // Reading the body flushes and therefore commits this delegate; reset fails afterwards.
        flushBuffer();
        return new ByteArrayInputStream(bytes.toByteArray());
      }
      catch (IOException ex)
      {
        throw UnrecoverableException.unrecoverable(ex);
      }
    }
    
    
    EntityHeaders.Builder headers = Entities.headers();
    /**
     * The reason text stays "OK" until setStatus is called.
     */
    String message = "OK";
    /* package */ ServletOutputStreamAdaptor stream = null;
    private ByteArrayOutputStream bytes = null;
    private boolean committed = false;
  }
}
