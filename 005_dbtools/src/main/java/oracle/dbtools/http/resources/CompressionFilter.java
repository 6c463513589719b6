package oracle.dbtools.http.resources;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.http.errors.InternalServerException;

/**
 * Compression filter that compresses content if necessary/possible and writes
 * to the response.
 * 
 *
 */
public interface CompressionFilter {

  /**
   * Writes the payload represented by the uncompressedContent input stream. Will
   * compress the content if possible/necessary before writing to the output
   * stream.
   * @param req the servlet request
   * @param resp the response for the servlet request 
   * @param uncompressedContent the input stream of the content to write
   * @param contentType the content type of the content
   * @param closeOutStream whether the output stream should be closed
   * @return true if the content was written compressed
   * @throws IOException if a failure writing to the response output stream
   */
  public boolean writeContent(HttpServletRequest req, HttpServletResponse resp,
                              InputStream uncompressedContent,
                              ContentType contentType, Boolean closeOutStream) throws IOException, InternalServerException;

}
