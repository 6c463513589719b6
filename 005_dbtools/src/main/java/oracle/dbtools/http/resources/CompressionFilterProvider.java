package oracle.dbtools.http.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.inject.Inject;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Provider of the default http content compression functionality.
 * 
 *
 */
@Provides
public class CompressionFilterProvider implements CompressionFilter
{
  
  /**
   * The content type's full string form must equal one of these entries exactly.
   */
  private static final List<String> ALLOWED_COMPRESSION = Arrays.asList(new String[] {"application/javascript", "text/css"});

  @Inject
  public CompressionFilterProvider(Log log, IOStreams streams)
  {
    this.log = log;
    this.streams = streams;
  }
  
  @Override
  public boolean writeContent(HttpServletRequest req, HttpServletResponse resp, InputStream uncompressedContent, ContentType contentType, Boolean closeOutStream)
        throws IOException, InternalServerException
  {
    boolean wasResultCompressed = false;
    boolean supportsGzip = false;
    boolean supportsDeflate = false;
    boolean canBeCompressed = canBeCompressed(contentType);
    String acceptEncoding = req.getHeader("Accept-Encoding");
    if (acceptEncoding != null) {
      // Plain substring test: any header text containing gzip enables compression, whatever its
      // quality value.
      if (acceptEncoding.contains("gzip")) {
        supportsGzip = true;
      }
    }
    if (supportsGzip && canBeCompressed) {
      try {
        // The header is set before the body is written so that it goes out with the response.
        setEncoding(resp, "gzip");
        GZIPOutputStream gzipStream = new GZIPOutputStream(resp.getOutputStream());
        writeGZIP(uncompressedContent, gzipStream);
        wasResultCompressed = true;
      } catch (IOException e) {
        // The Content-Encoding header has already been set when this failure is reported.
        logThrowable(e);
        throw new InternalServerException(e);
      }
    } else {
      writeUncompressed(uncompressedContent, resp, closeOutStream);
    }
    return wasResultCompressed;
  }
  
  /**
   * Sets the encoding on the response
   */
  private void setEncoding(HttpServletResponse resp, String type) {
    resp.setHeader("Content-Encoding", type);
  }
  
  /**
   * Logs the throwable as a severe message when GZIP compression fails
   * @param t
   */
  private void logThrowable(Throwable t) {
    if (log != null) {
      log.severe("GZIP compression failed for a static resource.");
      log.severe(t);
    }
  }
  
  /**
   * Simply writes the input stream's content to the output stream
   * @param in data to write
   * @param out places the data has to be written
   * @throws IOException
   */
  private void writeGZIP(InputStream in, GZIPOutputStream out)
          throws IOException {
    byte[] buff = new byte[8192];
    int bytesRead = -1;
    // The input stream is always closed here; the servlet output stream is left open.
    try (InputStream byteStream = in) {
      while ((bytesRead = byteStream.read(buff)) != -1) {
        out.write(buff, 0, bytesRead);
      }
    } 
    // finish writes the gzip trailer without closing the servlet stream, so the body is complete
    // whether or not the caller closes the stream.
    out.finish();
  }
  
  /**
   * Writes the uncompressed content to the response output stream without any GZIP applied
   * @param uncompressedContent
   * @param response
   * @throws IOException
   */
  private void writeUncompressed(InputStream uncompressedContent, HttpServletResponse response, Boolean closeOutStream) throws IOException {
    ServletOutputStream out = response.getOutputStream();
    try (InputStream content = uncompressedContent) {
      streams.copy(content, out);
      if (closeOutStream)
      {
        // Flushing commits the response; the stream itself is not closed.
        response.flushBuffer();
      }
    }
  }
  
  /**
   * Returns if the content type can be compressed.
   * @param contentType
   * @return false if compression not supported for content type, true otherwise
   */
  private boolean canBeCompressed(ContentType contentType) {
    boolean canBeCompressed = false;
    if (contentType != null && ALLOWED_COMPRESSION.contains(contentType.toString()))
      canBeCompressed = true;
    return canBeCompressed;
  }
  
  private final transient IOStreams streams;

  private final Log log;
}
