package oracle.dbtools.apex.hooks;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.apex.ModApexContext;

import org.apache.commons.fileupload.FileItemStream;

/**
 * The processing of the file parts of a multipart request before the procedure is called.
 */
public final class ProcessorRegistry {

  private ProcessorRegistry( ) {
  }

  /**
   * Reads the uploaded file to its end, as streaming requires before the next part, and passes
   * the file's name to the procedure under the field name; <code>lastArg</code> is the last
   * <code>p_arg_names</code> value sent before the file, named in the log.
   */
  public static void fileUploadPreProcess( final ModApexContext ctx, final String name, final String lastArg,
                                           final FileItemStream item ) throws IOException {
    // The bytes are read only to count them and are then dropped. An empty file counts 0. The
    // stream must be consumed before the next part can be read.
    long size = 0;
    try( InputStream content = item.openStream( ) ) {
      final byte[] buffer = new byte[8192];
      for( int read = content.read( buffer ); read != -1; read = content.read( buffer ) ) {
        size += read;
      }
    }
    ctx.debug( "File " + item.getName( ) + " of " + size + " bytes for parameter " + name + " (argument " + lastArg + ")" );
    // Only the client's file name reaches the procedure, never the content.
    ctx.addValue( name, item.getName( ) );
  }
}
