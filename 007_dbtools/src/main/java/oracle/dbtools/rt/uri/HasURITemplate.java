package oracle.dbtools.rt.uri;

import java.util.Collections;
import java.util.Comparator;

/**
 * Describes a <em>adaptable</em> capability to return a {@link URITemplate} for
 * this object.
 */
public interface HasURITemplate
{
  /**
   * Reversed so that sorted collections list the highest-ranked template first, with the ranking
   * given by URITemplate.compareTo.
   */
  Comparator<HasURITemplate> COMPARATOR = Collections.reverseOrder(new HasURITemplateComparator());
  
  /**
   * @return a {@link URITemplate}, never {@code null}
   */
  URITemplate uriTemplate();

  static final class HasURITemplateComparator implements Comparator<HasURITemplate>
  {
    private HasURITemplateComparator()
    {
    }

    @Override
    public int compare(final HasURITemplate o1, final HasURITemplate o2)
    {
      // Delegates fully to the templates, so two holders whose templates compare equal count as
      // duplicates in a sorted set.
      return o1.uriTemplate().compareTo(o2.uriTemplate());
    }
  }
}
