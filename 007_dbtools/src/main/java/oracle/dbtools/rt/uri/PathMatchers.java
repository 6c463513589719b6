package oracle.dbtools.rt.uri;

import oracle.dbtools.common.util.Iterables;

/**
 * A utility class for creating and manipulating {@link PathMatcher} instances.
 */
public abstract class PathMatchers
{
  private PathMatchers()
  {
  }

  /**
   * Composes one or more {@link PathMatcher}(s) into a single
   * {@link PathMatcher}. This composite is responsible for answering whether
   * the path is matched. This composite forms a {@code logical OR} in that if
   * it <em>matches</em> any of the {@link PathMatcher}(s) it answers
   * <em>matched</em>
   * 
   * @param pathMatchers
   *          the {@link PathMatcher}(s)
   * @return the composite {@link PathMatcher}
   */
  public static PathMatcher compose(final Iterable<PathMatcher> pathMatchers)
  {
    // The iterable is kept by reference and re-iterated on every match, so later changes to it
    // affect matching. An empty iterable never matches.
    return new Composite(pathMatchers);
  }

  /**
   * Composes one or more {@link PathMatcher}(s) into a single
   * {@link PathMatcher}. This composite is responsible for answering whether
   * the path is matched. This composite forms a {@code logical OR} in that if
   * it <em>matches</em> any of the {@link PathMatcher}(s) it answers
   * <em>matched</em>
   * 
   * @param pathMatchers
   *          the {@link PathMatcher}(s)
   * @return the composite {@link PathMatcher}
   */
  public static PathMatcher compose(final PathMatcher... pathMatchers)
  {
    return compose(Iterables.iterable(pathMatchers));
  }

  private static class Composite implements PathMatcher
  {
    private final Iterable<PathMatcher> pathMatchers;

    private Composite(final Iterable<PathMatcher> pathMatchers)
    {
      this.pathMatchers = pathMatchers;
    }

    @Override
    public boolean matches(final String path)
    {
      // Stops at the first match, so later matchers are not evaluated.
      for (final PathMatcher pathMatcher : pathMatchers)
      {
        final boolean match = pathMatcher.matches(path);
        if (match)
        {
          return true;
        }
      }
      return false;
    }

    @Override
    public String toString()
    {
      return Iterables.join(pathMatchers, ", ");
    }
  }
}
