package oracle.dbtools.json;

/**
 * A JSON value type for the value {@code null}.
 */
class NullValue extends JSONValue<Object>
{
  /**
   * Private, so NULL is the only instance of this class.
   */
  private NullValue()
  {
    super(JSONValue.Type.NULL, null);
  }

  /**
   * Shared instance.
   */
  static final NullValue NULL = new NullValue();
}
