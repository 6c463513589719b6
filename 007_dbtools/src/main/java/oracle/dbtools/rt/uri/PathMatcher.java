package oracle.dbtools.rt.uri;

/**
 * Describes the responsibility of answering whether the supplied path matches
 * the criteria
 */
public interface PathMatcher
{
  /**
   * Answers whether the supplied path is <em>matched</em>.
   * 
   * @param path
   *          the path, never {@code null}
   * @return {@code true} if the supplied path is matched
   */
  boolean matches(String path);
}
