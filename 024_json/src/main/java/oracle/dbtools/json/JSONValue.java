package oracle.dbtools.json;

/**
 * A typed JSON value: a string, number, boolean, null or a nested node.
 *
 * @param <T> The type of the wrapped value
 */
public class JSONValue<T>
{
  /**
   * The kinds of value.
   */
  public enum Type
  {
    STRING, NUMBER, TRUE, FALSE, NULL, NODE
  }

  /**
   * Creates a value.
   *
   * @param type The value kind
   * @param value The wrapped value
   */
  public JSONValue(Type type, T value)
  {
    // Kind and value are not checked against each other; NullValue and TrueValue are the shared
    // instances for NULL and TRUE.
    this.type   = type;
    this.value  = value;
  }

  /**
   * Returns the value kind
   *
   * @return the kind
   */
  public Type type()
  {
    return type;
  }

  /**
   * Returns the wrapped value
   *
   * @return the value
   */
  public T value()
  {
    return value;
  }

  private final Type  type;
  private final T     value;
}
