/*
 * Immutable collection of hyperlinks backed by an immutable multimap keyed by each link's rel.
 * Builders collect links under their rel and freeze them with build(). modify() reopens a set by
 * copying its links into a new builder. values() flattens all entries into one immutable list,
 * which is also what HyperlinkSetSerializer writes.
 */
package oracle.dbtools.common.hyperlinks;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;

/**
 * A set of hyperlinks.
 *
 */
@JsonSerialize(using=HyperlinkSetSerializer.class)
public final class HyperlinkSet
{
  /**
   * Keyed by each link's rel, as taken from the link by Builder.add.
   */
  private final ImmutableMultiMap<String, Hyperlink> links;

  private HyperlinkSet(ImmutableMultiMap<String, Hyperlink> links)
  {
    this.links = links;
  }

  public boolean containsKey(Object rel)
  {
    return links.containsKey(rel);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    if (obj == null)
    {
      return false;
    }

    if (getClass() != obj.getClass())
    {
      return false;
    }

    HyperlinkSet other = (HyperlinkSet) obj;
    if (this.links == null)
    {
      if (other.links != null)
      {
        return false;
      }
    }
    else if (!this.links.equals(other.links))
    {
      return false;
    }

    return true;
  }

  public Hyperlink get(Object rel)
  {
    return links.get(rel);
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;

    result = prime * result + ((this.links == null) ? 0 : this.links.hashCode());

    return result;
  }

  public boolean isEmpty()
  {
    return links.isEmpty();
  }

  public Builder modify()
  {
    // Re-adds every link, which files each under its own rel again, so the copy holds the same
    // groupings.
    return new Builder().add(this.values());
  }

  public int size()
  {
    return links.size();
  }

  @Override
  public String toString()
  {
    return links.toString();
  }

  public Collection<Hyperlink> values()
  {
    // Builds a fresh immutable list on each call, with one element per multimap entry.
    ImmutableList.Builder<Hyperlink> links = Immutables.<Hyperlink> lists().builder();

    for (Map.Entry<String, Hyperlink> link : this.links.entries())
    {
      links.add(link.getValue());
    }

    return links.build();
  }

  public static class Builder
  {
    private final ImmutableMultiMap.Builder<String, Hyperlink> links = Immutables.<String, Hyperlink> multiMaps().builder();

    /**
     * Package only: call {@link Hyperlinks#setBuilder()} instead.
     */
    Builder()
    {
      super();
    }

    public Builder add(Hyperlink link)
    {
      // The key is taken from the link's own rel, so callers never pass it separately and cannot
      // file a link under a different rel.
      links.add(link.rel(), link);

      return this;
    }

    public Builder add(Iterable<Hyperlink> links)
    {
      for (Hyperlink link : links)
      {
        this.add(link);
      }

      return this;
    }

    public Builder add(String rel, String href)
    {
      return this.add(Hyperlink.builder().rel(rel).href(href).build());
    }

    public Builder add(String rel, String href, boolean templated)
    {
      return this.add(Hyperlink.builder().rel(rel).href(href).templated(templated).build());
    }

    public Builder add(String rel, String href, boolean templated, String title)
    {
      return this.add(Hyperlink.builder().rel(rel).href(href).templated(templated).title(title).build());
    }
    
    public Builder add(String rel, URI href)
    {
      // toASCIIString percent-encodes any non-ASCII characters, so the stored href is plain ASCII.
      return this.add(Hyperlink.builder().rel(rel).href(href.toASCIIString()).build());
    }

    public HyperlinkSet build()
    {
      return new HyperlinkSet(links.build());
    }

    public Builder clear()
    {
      links.clear();

      return this;
    }

    public Builder remove(Object rel)
    {
      links.remove(rel);

      return this;
    }
  }
}
