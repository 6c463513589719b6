package oracle.dbtools.rt.web;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;

/**
 * Signals that the client is to be sent on to another location, optionally storing attributes in
 * its session first.
 */
public class RedirectException extends WebException implements HasSessionAttributes {

  private static final long serialVersionUID = 4_126_990_514_238_770_195L;

  private final String location;
  /**
   * Null until session(...) is called.
   */
  private Map<String, Object> session;

  private RedirectException(final HttpStatusCode statusCode, final String location) {
    super(statusCode);
    this.location = location;
  }

  /**
   * The location the client is sent to, as given (it may be relative).
   */
  public String redirectLocation() {
    return location;
  }

  @Override
  public Map<String, Object> session() {
    return session;
  }

  public RedirectException session(final Map<String, Object> session) {
    this.session = session;
    // Returns this so it chains, as in temporaryRedirect(url).session(attributes).
    return this;
  }

  @Override
  public Entity response(final RequestEntity request) throws IOException {
    // The Location header is added to the status response that WebException builds.
    return Entities.merge(super.response(request), Entities.headers(HttpHeader.LOCATION, location));
  }

  public static RedirectException permanentRedirect(final String location) {
    // 301.
    return new RedirectException(HttpStatusCode.MOVED_PERMANENTLY, location);
  }

  public static RedirectException temporaryRedirect(final String location) {
    // 302.
    return new RedirectException(HttpStatusCode.FOUND, location);
  }
}
