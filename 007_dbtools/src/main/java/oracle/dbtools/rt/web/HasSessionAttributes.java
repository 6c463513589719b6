package oracle.dbtools.rt.web;

import java.util.Map;

/**
 * A response that carries attributes to store in the servlet session.
 */
public interface HasSessionAttributes {

  /**
   * The attributes to store, or null when there are none.
   */
  Map<String, Object> session();
}
