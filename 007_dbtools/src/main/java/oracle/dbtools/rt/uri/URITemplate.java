package oracle.dbtools.rt.uri;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A URITemplate like API for matching & replacing parts of a URI.
 */
public interface URITemplate extends Comparable<URITemplate>, PathMatcher
{
  /**
   * Ordering is ascending from highest to lowest rank. Sorting in reverse, as
   * HasURITemplate.COMPARATOR does, puts the highest rank first.
   */
  @Override
  int compareTo(URITemplate o);

  /**
   * Parses the given URI, expressed as a series of path segments, and returns a map of URI template variables
   * 
   * @param uri
   *          the URI to parse
   * @return a map of URI variables
   * @throws NullPointerException
   *           if {@code uri} is {@code null}
   */
  Map<String, String> decode(String uri);

  /**
   * Parses the given URI, expressed as a series of path segments, and returns a map of URI template variables
   * 
   * @param request
   *          the {@link HttpServletRequest} to parse
   * @return a map of URI variables
   */
  Map<String, String> decode(HttpServletRequest request);

  /**
   * Answers a {@link String} representing the path for the supplied {@code values}
   * 
   * @param vars
   *          the map of variable values
   * @return a string representing the URI template with variables expanded
   */
  String encode(Map<String, String> vars);

  /**
   * Answers a {@link String} representing the path for the supplied parameters {@code parts}
   * 
   * @param parts
   *          the ordered parts of this template
   * @return a string representing the URI template with variables expanded
   */
  String encode(String... parts);

  /**
   * Answers whether the path supplied {@code path} matches
   * 
   * @param path
   *          the path to evaluate
   * @return return {@code true} if the path matches
   */
  @Override
  boolean matches(String path);
  
  /**
   * Answers the <em>priority</em> for matching. Higher values have greater
   * precedence
   * 
   * @return the priority (default: {@code 0})
   */
  int priority();
  
  /** @return the parameter names contained in the template */
  List<String> parameters();
}
