/*
 * Reads a multipart request body with the streaming commons-fileupload API. Ordinary form fields
 * go into the ModApexContext, and each file part goes to ProcessorRegistry.fileUploadPreProcess.
 * Parts are handled in body order, and the most recent p_arg_names field value is passed along
 * with every file part that follows it.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.apex.hooks.ProcessorRegistry;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Text;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

public class FileUpload 
{
  private final ModApexContext _ctx;

  public FileUpload( final ModApexContext ctx )
  {
    _ctx = ctx;
  }

  public void loadFiles() throws FileUploadException, IOException
  {
    final ServletFileUpload upload = new ServletFileUpload();

    // A configured fileupload.max becomes the per-file size limit. A missing, empty or non-numeric
    // value leaves no limit set here, and only the non-numeric case logs a warning.
    final String max = _ctx.getConfiguration().get( "fileupload.max" );

    if( max != null && !max.equals( "" ) )
    {
      try
      {
        final long maxLong = Long.parseLong( max );
        upload.setFileSizeMax( maxLong );
      }
      catch( final NumberFormatException e )
      {
        LOG.warning( "Bad number format for max file upload:" + max );
        // ignore
      }
    }

    final FileItemIterator iter = upload.getItemIterator( this._ctx.getHttpServletRequest() );
    String value = null;
    // Holds the latest p_arg_names value seen so far; it stays null for file parts that come
    // before any such field.
    String lastArg = null;

    while( iter.hasNext() )
    {
      value = null;

      final FileItemStream item = iter.next();
      final String name = item.getFieldName();
      // In streaming mode a part's stream can be read only until the iterator advances, so each
      // part must be consumed within this iteration.
      final InputStream stream = item.openStream();
      if( item.isFormField() )
      {
        value = Streams.asString( stream, Text.defaultEncoding() );
        this._ctx.debug( "Form field: " + name + " with value: " + value + " detected." );
        if( name.equals( "p_arg_names" ) )
        {
          lastArg = value;
        }
        this._ctx.addValue( name, value );
      }
      else
      {
        this._ctx.debug( "File field: " + name + " with file name: " + item.getName() + " detected." );
        // The pre-processor receives the still-open stream and has to read the file during this
        // call.
        ProcessorRegistry.fileUploadPreProcess( this._ctx, name, lastArg, item );
      }
    }
  }

  /**
   * Bundles a file part's field name, the p_arg_names value that preceded it, and its stream.
   */
  class FileItem
  {
    private final String _name;
    private final String _lastArg;
    private final FileItemStream _item;

    FileItem( final String name, final String lastArg, final FileItemStream item )
    {
      _name = name;
      _lastArg = lastArg;
      _item = item;
    }

    String getName()
    {
      return _name;
    }

    String getArg()
    {
      return _lastArg;
    }

    FileItemStream getItem()
    {
      return _item;
    }
  }

  private static final Log LOG = Log.get( FileUpload.class );

}
