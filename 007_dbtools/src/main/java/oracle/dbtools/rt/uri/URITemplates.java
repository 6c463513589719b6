package oracle.dbtools.rt.uri;

import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Selector;

/**
 * Template matching. Given a HasURITemplate that supports uriTemplate().matches()
 * contains utility methods to filter candidates matching a path
 */
public abstract class URITemplates {

    /**
     * match templates that match path
     */
    private static final class MatchingTemplate<T extends HasURITemplate> implements Selector<T>
    {
        private final String path;

        @Override
        public String toString()
        {
          StringBuilder builder = new StringBuilder();
          builder.append("MatchingTemplate [path=");
          builder.append(path);
          builder.append("]");
          return builder.toString();
        }
    
        private MatchingTemplate(final String path)
        {
            this.path = path;
        }

        @Override
        public Boolean apply(final T x)
        {
            final boolean matches = x.uriTemplate().matches(path);
            return matches;
        }
    }

    private URITemplates()
    {
        
    }
    /**
     * Filter matched {@link HasURITemplate}s to path 
     * @param <T> the candidate type
     * @param candidates - objects with a {@link URITemplate}
     * @param path - path to match {@link URITemplate}s to
     * @return set of matches highest priority first
     */
    public static <T extends HasURITemplate> Set<T> choose(final Iterable<T> candidates, final String path)
    {
        return choose(candidates.iterator(), path);
    }
    /**
     * Filter matched {@link HasURITemplate}s to path 
     * @param <T> the candidate type
     * @param candidates - objects with a {@link URITemplate}
     * @param path - path to match {@link URITemplate}s to
     * @return set of matches highest priority first
     */
    public static <T extends HasURITemplate> Set<T> choose(final Iterator<T> candidates, final String path)
    {
        // The TreeSet drops candidates whose templates compare equal, and orders the rest highest
        // rank first.
        final SortedSet<T> ordered = new TreeSet<T>(HasURITemplate.COMPARATOR);
        final MatchingTemplate<T> matches = new MatchingTemplate<T>(path);
        // The candidates iterator is consumed by this call.
        Iterators.add(ordered, Iterators.select(candidates, matches));
        return ordered;
    }

    /**
     * Define a {@link URITemplate} from a template
     * @param template
     * @return {@link URITemplate} built from template
     */
    public static URITemplate uriTemplate(String template)
    {
        return new URITemplateImpl(template);
    }
    /**
     * Define a {@link URITemplate} from a template and priority
     * @param template
     * @param priority
     * @return {@link URITemplate} built from template
     */
    public static URITemplate uriTemplate(String template, int priority)
    {
        return new URITemplateImpl(template, priority);
    }

}
