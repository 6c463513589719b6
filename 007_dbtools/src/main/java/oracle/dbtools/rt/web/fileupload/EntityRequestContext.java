/*
 * Adapts an Entity to the commons-fileupload RequestContext so the multipart parser can read the
 * request. The encoding, length and content type are taken from entity headers, and the input
 * stream is the entity body. The character encoding comes from the "X-APEX-CHARSET" header rather
 * than from Content-Type.
 */
package oracle.dbtools.rt.web.fileupload;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.http.HttpHeader;

import org.apache.commons.fileupload.RequestContext;

class EntityRequestContext implements RequestContext {
  private final Entity entity;

  EntityRequestContext(final Entity entity) {
    this.entity = entity;
  }

  @Override
  public String getCharacterEncoding() {
    String charset = null;
    final EntityHeader header = entity.headers().header("X-APEX-CHARSET");
    if (header != null) {
      charset = header.value();
    }
    return charset;
  }

  @Override
  public int getContentLength() {
    // -1 tells the parser the length is unknown when no Content-Length header is present.
    int length = -1;
    final EntityHeader header = entity.headers().header(HttpHeader.CONTENT_LENGTH);
    if (header != null) {
      // A non-numeric header value throws NumberFormatException out of this method.
      length = Integer.parseInt(header.value());
    }
    return length;
  }

  @Override
  public String getContentType() {
    String contentType = null;
    final EntityHeader header = entity.headers().header(HttpHeader.CONTENT_TYPE);
    if (header != null) {
      contentType = header.value();
    }
    return contentType;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // Hands over the entity's own body stream, so the parser consumes the request body as it
    // reads.
    return entity.body();
  }
}
