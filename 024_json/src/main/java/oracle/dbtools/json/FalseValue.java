package oracle.dbtools.json;

/**
 * A JSON value type for the value {@code false}.
 */
class FalseValue extends JSONValue<Boolean>
{
  /***************************************
   * Private constructor.
   */
  private FalseValue()
  {
    super(JSONValue.Type.FALSE, Boolean.FALSE);
  }


  /**
   * Shared instance; the private constructor means no other FalseValue can exist.
   */
  static final FalseValue FALSE = new FalseValue();
}
