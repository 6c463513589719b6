package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rt.web.WebException;

/**
 * Resource parameter.
 */
public class ResourceParameter {

  /**
   * Resource parameter kind.
   */
  public enum Kind {

    HEADER,
    URI;

    /**
     * Return the enum value associated with the specified {@code kind}.
     * Note that the string {@code "RESPONSE"} is treated as the value specified for
     * {@link #URI}.
     *
     * @param kind
     *          The kind.
     * @return The enum value.
     */
    public static Kind value( final String kind ) {
      // "RESPONSE" is accepted as an alias for URI. Any other string must match a constant name
      // exactly, or valueOf throws IllegalArgumentException. A null kind throws
      // NullPointerException.
      if ( "RESPONSE".equals( kind ) ) {
        return URI;
      }
      return valueOf( kind );
    }

  }

  public ParameterAccess access() {
    return access;
  }

  /**
   * Returns the parameter's original name, before any name-mangling required
   * so that the name is a valid implicit or named parameter in the
   * statement which will be executed.
   *
   * @return The original name of the parameter, or the bind name if no
   *         original name was set.
   */
  public String originalName() {
    // Falls back to the bind name when no original name was given, so header lookups and URI
    // lookups always have a name to use.
    return aliasing == null ? name : aliasing;
  }

  /**
   * Returns the parameter kind.
   *
   * @return The parameter kind.
   */
  public Kind kind() {
    return kind;
  }

  /**
   * Returns the bind name.
   *
   * @return The bind name.
   */
  public String bindName() {
    return name;
  }

  /**
   * The type is kept as a class name and resolved on every call. A name that cannot be loaded
   * becomes an internal server error.
   */
  public Class<?> primitiveType() {
    try {
      return Class.forName( primitiveType );
    }
    catch ( final ClassNotFoundException e ) {
      throw WebException.internalError( e );
    }
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append( "ResourceParameter [bindName=" );
    builder.append( name );
    builder.append( ", originalName=" );
    builder.append( aliasing );
    builder.append( ", kind=" );
    builder.append( kind );
    builder.append( ", access=" );
    builder.append( access );
    builder.append( ", primitiveType=" );
    builder.append( primitiveType );
    builder.append( "]" );
    return builder.toString();
  }

  public ResourceParameter( final Kind kind, final String name, final String original, final Class<?> type, final ParameterAccess access ) {
    this.kind = kind;
    this.name = name;
    this.aliasing = original;
    // Only the class name is stored, so type must not be null.
    this.primitiveType = type.getName();
    this.access = access;
  }

  private ResourceParameter() {
  }

  private ParameterAccess access;

  private String aliasing;

  private Kind kind;

  private String name;

  private String primitiveType;

}
