/*
 * Immutable hypermedia link with seven attributes, written to JSON by HyperlinkSerializer and read
 * back through a private factory. Instances come only from the nested Builder, either fresh or
 * seeded from an existing link by modify(), which is how encode produces a copy with an expanded
 * href. encode fills template parameters and recomputes the templated flag from the result,
 * leaving non-templated links untouched. equals and hashCode compare all seven fields, so links
 * behave as values in maps and sets.
 */
package oracle.dbtools.common.hyperlinks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Map;

import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.Template;

@JsonSerialize(using=HyperlinkSerializer.class)
public final class Hyperlink
{
  /**
   * Target address; may hold placeholders in braces when templated is true.
   */
  private final String href;

  private final String mediaType;

  private final String method;

  private final String profile;

  private final String rel;

  /**
   * Marks href as a template that encode should expand.
   */
  private final boolean templated;

  private final String title;

  private Hyperlink(String href, String mediaType, String method, String profile, String rel, boolean templated, String title)
  {
    this.href = href;
    this.mediaType = mediaType;
    this.method = method;
    this.profile = profile;
    this.rel = rel;
    this.templated = templated;
    this.title = title;
  }

  /**
   * Create a new (templated) Link, from this one, with the replacement params.
   * 
   * @param parameters the replacement params
   * @return a new Link with the replacement params
   */
  public Hyperlink encode(Map<String, String> parameters)
  {
    // A link not flagged as templated is returned as is, even if its href contains braces.
    if (this.templated())
    {
      Template template = new Template(this.href());
      String encoded = template.encode(parameters);
      // If the expanded text still holds a brace pair with content, the copy stays templated;
      // otherwise it is marked plain.
      boolean templated = isTemplated(encoded);

      // Copies all other fields through modify(), so only href and templated differ from this
      // link.
      Hyperlink modified = this.modify().href(encoded).templated(templated).build();

      return modified;
    }

    return this;
  }

  /**
   * Create a new (templated) Link, from this one, with the replacement params.
   * 
   * Overloaded for call convenience
   * 
   * @param pairs the replacement params (k0, v0, k1, v1, ..., kn, vn)
   * @return a new Link with the replacement params
   */
  public Hyperlink encode(String... pairs)
  {
    // Turns the flat argument list into a map, e.g. ("id", "7") gives {id=7}.
    Map<String, String> parameters = Maps.toMap(pairs);

    return this.encode(parameters);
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

    Hyperlink other = (Hyperlink) obj;
    // Each string field is compared null-safely: two nulls match, while one null against a value
    // does not.
    if (this.href() == null)
    {
      if (other.href() != null)
      {
        return false;
      }
    }
    else if (!this.href().equals(other.href()))
    {
      return false;
    }

    if (this.mediaType() == null)
    {
      if (other.mediaType() != null)
      {
        return false;
      }
    }
    else if (!this.mediaType().equals(other.mediaType()))
    {
      return false;
    }

    if (this.method() == null)
    {
      if (other.method() != null)
      {
        return false;
      }
    }
    else if (!this.method().equals(other.method()))
    {
      return false;
    }

    if (this.profile() == null)
    {
      if (other.profile() != null)
      {
        return false;
      }
    }
    else if (!this.profile().equals(other.profile()))
    {
      return false;
    }

    if (this.rel() == null)
    {
      if (other.rel() != null)
      {
        return false;
      }
    }
    else if (!this.rel().equals(other.rel()))
    {
      return false;
    }

    if (this.templated() != other.templated())
    {
      return false;
    }

    if (this.title() == null)
    {
      if (other.title() != null)
      {
        return false;
      }
    }
    else if (!this.title().equals(other.title()))
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;

    result = prime * result + ((this.href() == null) ? 0 : this.href().hashCode());
    result = prime * result + ((this.mediaType() == null) ? 0 : this.mediaType().hashCode());
    result = prime * result + ((this.method() == null) ? 0 : this.method().hashCode());
    result = prime * result + ((this.profile() == null) ? 0 : this.profile().hashCode());
    result = prime * result + ((this.rel() == null) ? 0 : this.rel().hashCode());
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false, keeping the result
    // consistent with equals.
    result = prime * result + (this.templated() ? 1231 : 1237);
    result = prime * result + ((this.title() == null) ? 0 : this.title().hashCode());

    return result;
  }

  public String href()
  {
    return href;
  }

  public String mediaType()
  {
    return mediaType;
  }

  public String method()
  {
    return method;
  }

  public Builder modify()
  {
    // Seeds a builder with every field of this link so callers can change a few and build a new,
    // separate link.
    return builder().href(this.href).mediaType(this.mediaType).method(this.method).profile(this.profile).rel(this.rel).templated(this.templated).title(this.title);
  }

  public String profile()
  {
    return profile;
  }

  public String rel()
  {
    return rel;
  }

  public boolean templated()
  {
    return this.templated;
  }

  public String title()
  {
    return title;
  }

  @Override
  public String toString()
  {
    return "Hyperlink [href=" + this.href + ", mediaType=" + this.mediaType + ", method=" + this.method + ", profile=" + this.profile + ", rel=" + this.rel + ", templated=" + this.templated + ", title=" + this.title + "]";
  }

  /**
   * Package-private; code outside the package gets builders through Hyperlinks.linkBuilder.
   */
  static Builder builder()
  {
    return new Builder();
  }

  /**
   * Jackson uses this factory when reading JSON, mapping each property by name.
   */
  @JsonCreator
  private static Hyperlink deserialize(@JsonProperty("href") String href, @JsonProperty("mediaType") String mediaType, @JsonProperty("method") String method, @JsonProperty("profile") String profile, @JsonProperty("rel") String rel, @JsonProperty("templated") Boolean templated, @JsonProperty("title") String title)
  {
    // A missing or null templated property becomes false, because the builder field is a primitive
    // boolean.
    Hyperlink link = builder().href(href).mediaType(mediaType).method(method).profile(profile).rel(rel).templated(templated == null ? false : templated).title(title).build();

    return link;
  }

  private static boolean isTemplated(String text)
  {
    boolean templated = false;

    // "{" non-empty "}"

    int leftBrace = text.indexOf('{');

    // The opening brace must not be the last character, since a closing brace has to follow it.
    if (leftBrace != -1 && leftBrace < text.length() - 1)
    {
      // The search starts at the opening brace, so a "}" earlier in the text is ignored.
      int rightBrace = text.indexOf('}', leftBrace);

      // Requires at least one character between the braces: "/emp/{id}" has them at 5 and 8 and
      // counts, while "/emp/{}" has them at 5 and 6 and does not.
      if (rightBrace != -1 && rightBrace > leftBrace + 1)
      {
        templated = true;
      }
    }

    return templated;
  }

  /**
   * Mutable collector of link fields; each setter returns the builder for chaining, and build()
   * may be called repeatedly to produce separate links from the current values.
   */
  public static class Builder
  {
    private String href;

    private String mediaType;

    private String method;

    private String profile;

    private String rel;

    private boolean templated;

    private String title;

    private Builder()
    {
      super();
    }

    public Hyperlink build()
    {
      return new Hyperlink(href, mediaType, method, profile, rel, templated, title);
    }

    public Builder href(String href)
    {
      this.href = href;

      return this;
    }

    public Builder mediaType(CharSequence mediaType)
    {
      // Accepts any CharSequence and stores its string form, keeping null as null.
      this.mediaType = mediaType == null ? null : mediaType.toString();

      return this;
    }

    public Builder method(CharSequence method)
    {
      if (method == null)
      {
        this.method = null;
      }
      else
      {
        this.method = method.toString();
      }

      return this;
    }

    /**
     * profile
     * 
     * @param profile the profile
     * @return this for chaining
     */
    public Builder profile(String profile)
    {
      this.profile = profile;

      return this;
    }

    public Builder rel(String rel)
    {
      this.rel = rel;
      return this;
    }

    public Builder templated(boolean templated)
    {
      this.templated = templated;
      return this;
    }

    public Builder title(String title)
    {
      this.title = title;

      return this;
    }

  }
}
