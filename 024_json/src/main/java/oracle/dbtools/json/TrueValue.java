package oracle.dbtools.json;

/**
 * A JSON value type for the value {@code true}.
 */
class TrueValue extends JSONValue<Boolean>
{
  /**
   * Private, so TRUE is the only instance of this class.
   */
  private TrueValue()
  {
    super(JSONValue.Type.TRUE, Boolean.TRUE);
  }

  /**
   * Shared instance.
   */
  static final TrueValue TRUE = new TrueValue();
}
