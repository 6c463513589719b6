package oracle.dbtools.rt.session;

import javax.security.auth.callback.Callback;

/**
 * Callback carrying the name of a servlet session attribute and its value.
 */
public class ServletSessionCallback implements Callback
{
  private final String attributeName;
  private Object       value;

  /**
   * The value starts out null and stays null until a handler calls setAttribute, so callers must
   * treat null as "not yet supplied".
   */
  public ServletSessionCallback(final String attributeName)
  {
    this.attributeName = attributeName;
  }

  public String getAttributeName()
  {
    return attributeName;
  }

  public Object getAttribute()
  {
    return value;
  }

  public void setAttribute(final Object value)
  {
    this.value = value;
  }
}
