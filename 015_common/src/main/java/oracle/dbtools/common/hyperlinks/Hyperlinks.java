/*
 * Static entry points for building links and sets and for filtering iterables of links. from()
 * opens a query builder that collects conditions, all of which a link must meet when select()
 * runs. first() wraps the same builder so that only the first match comes back.
 */
package oracle.dbtools.common.hyperlinks;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Selectors;

public abstract class Hyperlinks
{
  /**
   * Shares the wrapped builder, so rel() here adds to the same condition list the original query
   * uses.
   */
  public static class FirstResultQueryBuilder
  {
    private final HyperlinkQueryBuilder hyperlinkQueryBuilder;

    FirstResultQueryBuilder(HyperlinkQueryBuilder hyperlinkQueryBuilder)
    {
      this.hyperlinkQueryBuilder = hyperlinkQueryBuilder;
    }

    public FirstResultQueryBuilder rel(String rel)
    {
      this.hyperlinkQueryBuilder.rel(rel);

      return this;
    }

    public Hyperlink select()
    {
      return Iterables.first(this.hyperlinkQueryBuilder.select());
    }
  }

  public static class HyperlinkQueryBuilder
  {
    private final List<Selector<Hyperlink>> conditions;

    private final Iterable<Hyperlink> links;

    private HyperlinkQueryBuilder(Iterable<Hyperlink> links)
    {
      this.links = links;
      this.conditions = new ArrayList<Selector<Hyperlink>>();
    }

    public FirstResultQueryBuilder first()
    {
      return new FirstResultQueryBuilder(this);
    }

    public HyperlinkQueryBuilder rel(String rel)
    {
      return this.where(new RelationSelector(rel));
    }

    public Iterable<Hyperlink> select()
    {
      // The collected conditions are combined with and, so a link must satisfy all of them to be
      // selected.
      return Iterables.select(links, Selectors.and(conditions));
    }

    public HyperlinkQueryBuilder where(Selector<Hyperlink> condition)
    {
      conditions.add(condition);

      return this;
    }
  }

  private static class RelationSelector implements Selector<Hyperlink>
  {
    private final String rel;

    public RelationSelector(String rel)
    {
      this.rel = rel;
    }

    @Override
    public Boolean apply(Hyperlink link)
    {
      // Matching ignores case, so "Self" selects a link with rel "self"; a link with a null rel
      // never matches.
      return this.rel.equalsIgnoreCase(link.rel());
    }
  }

  /**
   * With the class abstract and this constructor private, no instances can be made; only the
   * static methods are used.
   */
  private Hyperlinks()
  {
    super();
  }

  public static HyperlinkQueryBuilder from(Iterable<Hyperlink> links)
  {
    return new HyperlinkQueryBuilder(links);
  }

  public static Hyperlink.Builder linkBuilder(String rel, String href)
  {
    return Hyperlink.builder().rel(rel).href(href);
  }
  
  public static Hyperlink.Builder linkBuilder(String rel, URI href)
  {
    return Hyperlink.builder().rel(rel).href(href.toASCIIString());
  }
  
  public static Iterable<Hyperlink> select(Iterable<Hyperlink> links, Selector<Hyperlink> condition)
  {
    return Iterables.select(links, condition);
  }

  public static HyperlinkSet.Builder setBuilder()
  {
    return new HyperlinkSet.Builder();
  }
}
