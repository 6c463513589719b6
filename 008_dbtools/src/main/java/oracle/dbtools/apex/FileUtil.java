/*
 * Copies a file from disk into the servlet response body, closing the response output stream and
 * then the file stream when the copy ends or fails.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.StreamCopy;

public class FileUtil 
{
  public static void streamFile( final String filePath, final HttpServletResponse resp ) throws IOException
  {
    try( final InputStream is = Files.inputStream( Files.file( filePath ) ) )
    {
      try( final OutputStream os = resp.getOutputStream() )
      {
        StreamCopy.drain( is, os );
      }
    }
  }
}
