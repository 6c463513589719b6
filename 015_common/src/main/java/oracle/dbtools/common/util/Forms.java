/*
 * Builds form-encoded text. Each pair becomes key=value, with the key and the value each passed
 * through URLEncoding.encode, and the pairs are joined by '&'.
 */
package oracle.dbtools.common.util;

import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.plugin.api.collections.MultiMap;

public abstract class Forms
{
  private Forms()
  {
  }
  
  /**
   * '&' is added only when another entry follows, so there is no trailing separator; an empty
   * iterable yields "".
   */
  public static String encode( final Iterable<Map.Entry<String, String>> values )
  {
    final Iterator<Map.Entry<String, String>> iter = values.iterator();
    final StringBuilder b = new StringBuilder();
    
    while ( iter.hasNext() )
    {
      final Map.Entry<String, String> value = iter.next();
      final String key = URLEncoding.encode(value.getKey());
      final String val = URLEncoding.encode(value.getValue());
      b.append(key);
      b.append('=');
      b.append(val);
      
      if ( iter.hasNext() )
        b.append('&');
    }
    
    return b.toString();
  }
  
  /**
   * Consumes the given iterator, so it is exhausted afterward.
   */
  public static String encode( final Iterator<Pair<String, String>> values )
  {
    final StringBuilder b = new StringBuilder();
    
    while ( values.hasNext() )
    {
      final Pair<String, String> value = values.next();
      final String key = URLEncoding.encode(value.first());
      final String val = URLEncoding.encode(value.second());
      b.append(key);
      b.append('=');
      b.append(val);
      
      if ( values.hasNext() )
        b.append('&');
    }
    
    return b.toString();
  }
  
  /**
   * Pairs appear in the map's entry iteration order.
   */
  public static String encode( final Map<String, String> values )
  {
    return encode(values.entrySet());
  }
  
  public static String encode( final MultiMap<String, String> values )
  {
    return encode(values.entries());
  }
}
