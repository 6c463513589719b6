/*
 * Signals a 304 Not Modified reply that also carries the entity tag that the client's copy
 * matches. When it is serviced, it sets the ETag header from that tag and then lets the superclass
 * handle the response, using the REDIRECT constant given at construction.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.plugin.api.servlet.EntityTag;

public class NotModifiedException extends ServletResponseException {

  private final EntityTag entityTag;

  private static final long serialVersionUID = -7579977962452501292L;

  public NotModifiedException(EntityTag entityTag) {
    super(HttpServletResponse.SC_NOT_MODIFIED, REDIRECT);
    this.entityTag = entityTag;
  }

  @Override
  public boolean service(final ServletRequest request, final ServletResponse response) throws ServletException, IOException {
    // The cast assumes an HTTP response; any other ServletResponse type throws ClassCastException.
    final HttpServletResponse resp = (HttpServletResponse) response;
    // The header is set before delegating so that it is part of the response the superclass
    // finishes. A null entityTag throws NullPointerException here.
    resp.setHeader(HttpHeader.ETAG.text(), entityTag.toString());
    return super.service(request, response);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("NotModifiedException [entityTag=");
    builder.append(entityTag);
    builder.append("]");
    return builder.toString();
  }
}
