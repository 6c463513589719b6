package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.entities.EntityHeaders;

/**
 * Called just before headers are committed. The returned headers replace the ones passed in.
 */
public interface ServletResponseListener
{
  /**
   * Invoked by a {@link NormalizedServletResponse} in order to update the headers to be committed.
   * @param headers the current headers
   * @return replacement headers
   */
  EntityHeaders onCommitHeaders(HttpServletRequest request, EntityHeaders headers);
}
