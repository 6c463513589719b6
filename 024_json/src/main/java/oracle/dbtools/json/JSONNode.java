package oracle.dbtools.json;

/**
 * Base of the JSON node model: a JSON object or a JSON array.
 */
public abstract class JSONNode
{
  /**
   * The kinds of node.
   */
  public enum Type
  {
    OBJECT, ARRAY
  }

  /**
   * Creates a node of the given kind.
   *
   * @param type The node kind
   */
  protected JSONNode(Type type)
  {
    // The kind is fixed at construction and never changes.
    this.type  = type;
  }

  /**
   * Returns the node kind
   *
   * @return the kind
   */
  public Type getType()
  {
    return type;
  }

  private final Type  type;
}
