package oracle.dbtools.rest.resource.generator.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.ReaderStream;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.ContentDisposition;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCItemDoesNotExistException;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.sql.Datum;

/**
 * A {@link ResourceGenerator} to support streaming binary or character objects/media from the database to HTTP
 * clients. The content type is taken from the query and the content is then streamed to the client.
 * <p>
 * The query must yield some number of columns and the ordering must be
 * </p>
 * <ul>
 * <li>1) The content type (a string)</li>
 * <li>2) The binary or character stream</li>
 * <li>3) The (optional) file name to download to</li>
 * </ul>
 */
@Provides
@Named("resource/lob")
@ResourceGeneratorDescription(
  label=@TranslatableText(type=ResourceGeneratorMessages.class, id="MEDIA_LABEL"),
  description=@TranslatableText(type=ResourceGeneratorMessages.class, id="MEDIA_DESCRIPTION"),
  example="select mime_type,content from media where path=:path")
public class MediaResourceGenerator
  implements ResourceGenerator

{

  private final JDBCResources jdbc;

  @Inject
  MediaResourceGenerator(JDBCResources jdbc)
  {
    this.jdbc = jdbc;
  }

  @Override
  public void service(
    ResourceGeneratorMetadata metadata,
    HttpServletRequest request,
    HttpServletResponse response)
  throws ServletException, IOException
  {
    // Only the first row is used; any further rows are ignored.
    try (BindableQuery stmt = jdbc.query(metadata, request))
    {
      try (ResultSet rs = stmt.executeQuery())
      {
        if (rs.next())
        {
          ResultSetMetaData rowMetadata = rs.getMetaData();

          // Column 1 is always read as the content type, so a query must put the media type first.
          ContentType contentType = ContentType.contentType(rs.getString(1));
          String fileName = null;
          // The file name column is optional; it is read only when the row has at least three
          // columns.
          if (rowMetadata.getColumnCount() >= 3)
            fileName = rs.getString(3);

          // Blob and Clob values become streams here, so contentAsStream only has to handle
          // streams, strings, SQLXML and null.
          Object content = massage(rs, 2);

          // Headers are set only after the stream is built, so an unsupported column type fails
          // before any header is written.
          try ( InputStream bytes = contentAsStream(content) )
          {
            response.setHeader(HttpHeader.CONTENT_TYPE.text(), contentType.mediaType());

            // With no file name (absent, null or empty) no attachment header is sent.
            if ( ! NullOrEmpty.nullOrEmpty(fileName) )
              ContentDisposition.contentDispositionAttachmentHeader(response, fileName);

            StreamCopy.drain(bytes, response.getOutputStream());
          }
        } else
        {
          // No rows means the item is reported as not existing, and no headers or body are
          // written.
          throw new JDBCItemDoesNotExistException();
        }
      }
    }
    catch (SQLException sqlException)
    {
      throw ResourceGeneratorErrors.getInstance().handle(sqlException);
    }
  }

  /**
   * Extracts the binary or character stream from the thing being generated from
   * @param content The thing we are converting to an input stream
   * @return the content as a binary stream, empty if the content is null
   * @throws IOException if the stream cannot be created
   * @throws SQLException if the content cannot be read from the database
   */
  private InputStream contentAsStream(Object content) throws IOException, SQLException, InternalServerException
  {
    InputStream bytes = null;

    // ensures that try with resources semantics is not violated if one of the content.xxx methods throw an
    // exception.
    try
    {
      if ( null == content )
        bytes = StreamCopy.emptyStream();
      else
      if ( InputStream.class.isInstance(content))
      {
        bytes = (InputStream)content;
      }
      // convert character to binary stream
      else
      if ( Reader.class.isInstance(content))
      {
        // Characters are encoded with the platform default charset from Text; the response content
        // type does not change this.
        bytes = ReaderStream.stream((Reader)content, Text.defaultCharset());
      } else
      if ( String.class.isInstance(content))
      {
        bytes = StreamCopy.toInputStream((String)content);
      } else
      if ( SQLXML.class.isInstance(content))
      {
        SQLXML xml = (SQLXML)content;

        bytes = xml.getBinaryStream();

        // so we close both the binary stream and the SQLXML
        bytes = Closeables.alsoClose(bytes, new Object[]{xml});
      }
      else
      {
        // Any other type, such as a number or date that massage left as it was, is rejected as an
        // internal error.
        throw new InternalServerException(new Reason[0]);
      }
    } catch (RuntimeException | IOException | SQLException | InternalServerException ex )
    {
      Closeables.close(bytes);
      throw ex;
    }

    return bytes;
  }

  /**
   * Turns column values into stream-ready forms: Blob to a binary stream, Clob to a character
   * stream, and Datum to a String when it can be converted. Any other value is returned as it is,
   * and null stays null.
   */
  private Object massage(ResultSet rs, int column)
  throws SQLException
  {
    Object value = rs.getObject(column);

    if ( Blob.class.isInstance(value) )
      value = ((Blob)value).getBinaryStream();
    else
    if ( Clob.class.isInstance(value) )
      value = ((Clob)value).getCharacterStream();
    else
    if ( value instanceof Datum )  {
      Datum datum = (Datum) value;
      // A Datum that cannot be converted to a String is returned unchanged and then rejected by
      // contentAsStream.
      if ( datum.isConvertibleTo(String.class))
        value = datum.stringValue();
    }

    return value;
  }
}
