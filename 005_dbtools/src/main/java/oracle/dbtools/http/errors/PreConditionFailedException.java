package oracle.dbtools.http.errors;

import javax.servlet.http.HttpServletResponse;

/**
 * HTTP 412 Precondition Failed.
 * <p>
 * From W3C:
 * <blockquote>
 * The precondition given in one or more of the request-header fields evaluated to false when it was tested on the server. This response
 * code allows the client to place preconditions on the current resource metainformation (header field data) and thus prevent the requested
 * method from being applied to a resource other than the one intended.
 * </blockquote>
 */
public class PreConditionFailedException extends ServletResponseException {

  private static final long serialVersionUID = -8552722358615562983L;

  /**
   * Takes no reasons or cause. It always answers 412 and logs at USER_ERROR, since the failed
   * precondition comes from the client's request headers.
   */
  public PreConditionFailedException() {
    super(HttpServletResponse.SC_PRECONDITION_FAILED, USER_ERROR);
  }
}
