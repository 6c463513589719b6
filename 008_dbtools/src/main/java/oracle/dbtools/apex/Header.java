package oracle.dbtools.apex;

import java.util.Map;

/**
 * One response header line of a page the PL/SQL gateway produced: its name and value as written.
 */
public class Header implements Map.Entry<String, String> {

  public Header( final String name, final String value ) {
    _name  = name;
    _value = value;
  }

  public String getName( ) {
    return _name;
  }

  @Override
  public String getKey( ) {
    return _name;
  }

  @Override
  public String getValue( ) {
    return _value;
  }

  @Override
  public String setValue( final String value ) {
    // A header is immutable once built.
    throw new UnsupportedOperationException( );
  }

  /**
   * Header names compare ignoring case, so "content-type" matches "Content-Type".
   */
  public boolean matches( final CharSequence name ) {
    // A null name never matches. _name must be non-null, or this throws.
    return name != null && _name.equalsIgnoreCase( name.toString( ) );
  }

  @Override
  public String toString( ) {
    // In the form of a header line, e.g. "Content-Type: text/html".
    return _name + ": " + _value;
  }

  private final String _name;
  private final String _value;
}
