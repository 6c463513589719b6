/*
 * Immutable implementation of resource generator metadata, created only through its nested
 * Builder. Builder setters record values; build() freezes the collected parameters into an
 * immutable map keyed by name and passes everything to the private constructor, which also
 * computes the parameter alias table once from those parameters. modify() and builder(existing)
 * start a new Builder from an existing instance's values, so any change produces a new object.
 * equals and hashCode use the same seven fields. toString renders each parameter through its own
 * toString(this), in the context of this metadata.
 */
package oracle.dbtools.rest.resource.generator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.objects.ImmutableBean;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;

public class ResourceGeneratorMetadataImpl
  implements ResourceGeneratorMetadata, ImmutableBean
{
  private final Set<String> allowedOrigins;
  private final ResourceHandlerContent content;
  private final String describedBy;
  private final boolean editable;
  private final String etag;
  private final PaginationMetadata pagination;
  /**
   * Alias table derived from the parameters in the constructor; getAlias reads it, so it must stay
   * in step with parameters.
   */
  private final Map<String, String> parameterAliasing;
  /**
   * Keyed by parameter name; uses, getAlias and parameters() all read this map.
   */
  private final Map<String, ResourceGeneratorParameter> parameters;
  private final RoutePattern pattern;
  private final String resourceBundle;
  private final String sourceType;
  
  //
  // Restrict ability to create via a Builder.
  //  

  private ResourceGeneratorMetadataImpl(
    final RoutePattern pattern,
    final String sourceType,
    final PaginationMetadata pagination,
    final Set<String> allowedOrigins,
    final Map<String, ResourceGeneratorParameter> parameters,
    final ResourceHandlerContent content,
    final boolean editable,
    final String etag,
    final String describedBy,
    final String resourceBundle)
  {
    this.pattern = pattern;
    this.sourceType = sourceType;
    this.pagination = pagination;
    this.allowedOrigins = allowedOrigins;
    this.parameters = parameters;
    this.content = content;
    this.editable = editable;
    this.etag = etag;
    this.describedBy = describedBy;
    // Computed only after the parameters are known, and only once per instance, since every field
    // is final.
    parameterAliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, parameters.values());
    this.resourceBundle = resourceBundle;
  }
  
  @Override
  public Iterable<String> allowedOrigins()
  {
    return allowedOrigins;
  }
  
  @Override
  public ResourceHandlerContent content()
  {
    return content;
  }
  
  @Override
  public String describedBy()
  {
    return describedBy;
  }
  
  @Override
  public boolean editable()
  {
    return editable;
  }
  
  @Override
  public boolean equals(
    final Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    // Requires an exact class match, so a subclass or another ResourceGeneratorMetadata
    // implementation is never equal to this one.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    // The compared fields are content, editable, etag, pagination, parameters, pattern and
    // sourceType, each checked null-safely; hashCode uses the same set, which keeps the two
    // methods consistent.
    ResourceGeneratorMetadataImpl other = (ResourceGeneratorMetadataImpl)obj;
    if (content == null)
    {
      if (other.content != null)
      {
        return false;
      }
    }
    else if (!content.equals(other.content))
    {
      return false;
    }
    if (editable != other.editable)
    {
      return false;
    }
    if (etag == null)
    {
      if (other.etag != null)
      {
        return false;
      }
    }
    else if (!etag.equals(other.etag))
    {
      return false;
    }
    if (pagination == null)
    {
      if (other.pagination != null)
      {
        return false;
      }
    }
    else if (!pagination.equals(other.pagination))
    {
      return false;
    }
    if (parameters == null)
    {
      if (other.parameters != null)
      {
        return false;
      }
    }
    else if (!parameters.equals(other.parameters))
    {
      return false;
    }
    if (pattern == null)
    {
      if (other.pattern != null)
      {
        return false;
      }
    }
    else if (!pattern.equals(other.pattern))
    {
      return false;
    }
    if (sourceType == null)
    {
      if (other.sourceType != null)
      {
        return false;
      }
    }
    else if (!sourceType.equals(other.sourceType))
    {
      return false;
    }
    return true;
  }
  
  @Override
  public String etag()
  {
    return etag;
  }
  
  @Override
  public String getAlias(
    final Aliasable aliasable)
  {
    // Accepts only a parameter, and only the very instance stored under its name (== rather than
    // equals). An equal copy held elsewhere, an unknown name, or any other Aliasable ends in an
    // IllegalArgumentException that carries the name.
    if (aliasable instanceof ResourceGeneratorParameter)
    {
      final ResourceGeneratorParameter param = parameters.get(aliasable.name());
      
      if (aliasable == param)
      {
        return AliasingGenerator.getAlias(parameterAliasing, param.name());
      }
    }
    
    throw new IllegalArgumentException(aliasable.name());
  }
  
  @Override
  public int hashCode()
  {
    // Standard accumulation with a multiplier of 31; 1231 and 1237 are the usual distinct primes
    // for true and false, and a null field adds 0.
    final int prime = 31;
    int result = 1;
    result = (prime * result) + ((content == null) ? 0 : content.hashCode());
    result = (prime * result) + (editable ? 1231 : 1237);
    result = (prime * result) + ((etag == null) ? 0 : etag.hashCode());
    result = (prime * result) + ((pagination == null) ? 0 : pagination.hashCode());
    result = (prime * result) + ((parameters == null) ? 0 : parameters.hashCode());
    result = (prime * result) + ((pattern == null) ? 0 : pattern.hashCode());
    result = (prime * result) + ((sourceType == null) ? 0 : sourceType.hashCode());
    return result;
  }
  
  @Override
  public ResourceGeneratorMetadataImpl.Builder modify()
  {
    // The builder starts from a copy of every field, allowedOrigins included.
    return builder(this);
  }
  
  @Override
  public PaginationMetadata pagination()
  {
    return pagination;
  }
  
  @Override
  public Iterable<ResourceGeneratorParameter> parameters()
  {
    return parameters.values();
  }
  
  @Override
  public RoutePattern pattern()
  {
    return pattern;
  }
  
  @Override
  public String resourceBundle()
  {
    return resourceBundle;
  }
  
  @Override
  public String sourceType()
  {
    return sourceType;
  }
  
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("ResourceGeneratorMetadataImpl [pattern=");
    builder.append(pattern);
    builder.append(", content=");
    builder.append(content);
    builder.append(", editable=");
    builder.append(editable);
    builder.append(", etag=");
    builder.append(etag);
    builder.append(", pagination=");
    builder.append(pagination);
    builder.append(", parameters=");
    // Parameters are rendered through paramsToString rather than the map's own toString, so each
    // one uses this metadata as context.
    builder.append(
      paramsToString(parameters.values().iterator()));
    builder.append(", sourceType=");
    builder.append(sourceType);
    builder.append(", describedBy=");
    builder.append(describedBy);
    builder.append("]");
    return builder.toString();
  }
  
  @Override
  public boolean uses(
    final String parameterName)
  {
    return parameters.containsKey(parameterName);
  }
  
  private String paramsToString(
    final Iterator<ResourceGeneratorParameter> it)
  {
    // An empty iterator gives "[]" at once, which lets the loop below assume at least one element.
    if (!it.hasNext())
    {
      return "[]";
    }
    
    StringBuilder sb = new StringBuilder();
    sb.append('[');
    // Appends the separator only after hasNext confirms another element, so two parameters print
    // as [p1, p2] with no trailing comma.
    for (;;)
    {
      ResourceGeneratorParameter e = it.next();
      sb.append(e.toString(this));
      if (!it.hasNext())
      {
        return sb.append(']').toString();
      }
      sb.append(',').append(' ');
    }
  }

  public static ResourceGeneratorMetadataImpl.Builder builder()
  {
    return new ResourceGeneratorMetadataImpl.Builder();
  }

  public static ResourceGeneratorMetadataImpl.Builder builder(
    final ResourceGeneratorMetadata existing)
  {
    // Copies values from any ResourceGeneratorMetadata, not only this class, through its accessor
    // methods.
    return new ResourceGeneratorMetadataImpl.Builder(existing);
  }
  
  /**
   * Null-safe equality: two nulls are equal, a null and a non-null are not, and otherwise
   * obj1.equals decides.
   */
  private static boolean _equals(
      final Object obj1,
      final Object obj2)
  {
    if (null == obj1)
    {
      return (null == obj2);
    }
    return obj1.equals(obj2);
  }

  private static int _hashCode(
    final Object ...values)
  {
    // Arrays.hashCode over the varargs array, so the order of arguments matters and a null element
    // contributes 0.
    return Arrays.hashCode(values);
  }

  public static class Builder
      implements ResourceGeneratorMetadata.Builder
  {
    Builder()
    {
    }

    /**
     * Copies each field from existing through its accessors. Parameters are re-added one by one,
     * keyed by name, and allowedOrigins is rebuilt into a new immutable set.
     */
    Builder(
        final ResourceGeneratorMetadata existing)
    {
      this();

      sourceType = existing.sourceType();
      pattern = existing.pattern();
      pagination = existing.pagination();

      for (ResourceGeneratorParameter parameter : existing.parameters())
      {
        parameters.add(parameter.name(), parameter);
      }

      content = existing.content();
      editable = existing.editable();
      etag = existing.etag();
      describedBy = existing.describedBy();
      resourceBundle = existing.resourceBundle();

      ImmutableSet.Builder<String> allowed = Immutables.sets().builder();
      for (String origin : existing.allowedOrigins())
      {
        allowed.add(origin);
      }
      allowedOrigins = allowed.build();
    }

    @Override
    public ResourceGeneratorMetadataImpl.Builder add(
        final Iterable<ResourceGeneratorParameter> parms)
    {
      // Same as calling add(parm) for each element, in order.
      for (final ResourceGeneratorParameter parm : parms)
      {
        add(parm);
      }

      return this;
    }

    @Override
    public ResourceGeneratorMetadataImpl.Builder add(
        final ResourceGeneratorParameter parm)
    {
      // Keyed by the parameter's name, which is the key that getAlias and uses look up later.
      parameters.add(parm.name(), parm);
      return this;
    }

    @Override
    public ResourceGeneratorMetadataImpl.Builder allowedOrigins(
      String ... origins)
    {
      // Replaces any earlier origin set rather than adding to it.
      ImmutableSet.Builder<String> allowed = Immutables.sets().builder();
      
      for (String origin : origins)
      {
        String normalized = origin.toLowerCase();
        allowed.add(normalized);
      }
      
      allowedOrigins = allowed.build();
      return this;
    }

    @Override
    public ResourceGeneratorMetadata build()
    {
      // Freezes the collected parameters into an immutable map keyed by name; the constructor then
      // derives the aliases from that map.
      final ImmutableMap<String, ResourceGeneratorParameter> parameters = this.parameters.build();
      return new ResourceGeneratorMetadataImpl(pattern, sourceType, pagination, allowedOrigins, parameters, content, editable, etag, describedBy, resourceBundle);
    }

    @Override
    public ResourceGeneratorMetadataImpl.Builder content(
        final CharSequence content)
    {
      // Wraps plain text in a TextResourceHandlerContent and stores it through the other content
      // setter.
      return content(new TextResourceHandlerContent(content));
    }

    @Override
    public ResourceGeneratorMetadataImpl.Builder content(
        final ResourceHandlerContent content)
    {
      this.content = content;
      return this;
    }

    @Override
    public ResourceGeneratorMetadataImpl.Builder describedBy(
        final String describedBy)
    {
      this.describedBy = describedBy;
      return this;
    }

    @Override
    public ResourceGeneratorMetadataImpl.Builder editable(
        final boolean editable)
    {
      this.editable = editable;
      return this;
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
      // Compares against metadata instances rather than builders, reading the other side through
      // its accessors.
      if (!(obj instanceof ResourceGeneratorMetadata))
      {
        return false;
      }
      ResourceGeneratorMetadata other = (ResourceGeneratorMetadata)obj;
      // Six fields are checked with the null-safe _equals: pagination, parameters, content,
      // editable (autoboxed), etag and describedBy.
      if (!ResourceGeneratorMetadataImpl._equals(pagination, other.pagination()))
      {
        return false;
      }
      if (!ResourceGeneratorMetadataImpl._equals(parameters, other.parameters()))
      {
        return false;
      }
      if (!ResourceGeneratorMetadataImpl._equals(content, other.content()))
      {
        return false;
      }
      if (!ResourceGeneratorMetadataImpl._equals(editable, other.editable()))
      {
        return false;
      }
      if (!ResourceGeneratorMetadataImpl._equals(etag, other.etag()))
      {
        return false;
      }
      if (!ResourceGeneratorMetadataImpl._equals(describedBy, other.describedBy()))
      {
        return false;
      }
      return true;
    }

    @Override
    public ResourceGeneratorMetadataImpl.Builder etag(
        final String eTag)
    {
      etag = eTag;
      return this;
    }

    @Override
    public int hashCode()
    {
      // Hashes pagination, parameters, content, editable and etag, in that order, through
      // Arrays.hashCode.
      int result =
        ResourceGeneratorMetadataImpl._hashCode(pagination, parameters, content,
            editable, etag);
      return result;
    }

    @Override
    public ResourceGeneratorMetadataImpl.Builder pagination(
        final int pageSize,
        PaginationStrategy strategy)
    {
      // Wraps the page size and strategy in a PaginationMetadataImpl and stores it through the
      // other pagination setter.
      return pagination(new PaginationMetadataImpl(pageSize, strategy));
    }

    @Override
    public ResourceGeneratorMetadataImpl.Builder pagination(
        final PaginationMetadata pagination)
    {
      this.pagination = pagination;
      return this;
    }

    @Override
    public ResourceGeneratorMetadataImpl.Builder pattern(
        final RoutePattern pattern)
    {
      this.pattern = pattern;
      return this;
    }

    @Override
    public ResourceGeneratorMetadataImpl.Builder remove(
        final String parmName)
    {
      // Drops the parameter with this name from the collected map before build().
      parameters.remove(parmName);
      return this;
    }
    
    @Override
    public ResourceGeneratorMetadataImpl.Builder resourceBundle(final String resourceBundle)
    {
      this.resourceBundle = resourceBundle;
      return this;
    }

    @Override
    public ResourceGeneratorMetadataImpl.Builder sourceType(
        final String sourceType)
    {
      this.sourceType = sourceType;
      return this;
    }

    @Override
    public String toString()
    {
      // Builds a full instance only to print it, so each call also computes a fresh alias table.
      return build().toString();
    }

    /**
     * A builder left unset produces an empty origin set, an empty describedBy and etag, editable
     * false and NOT_PAGINATED; content, pattern, resourceBundle and sourceType stay null unless
     * set.
     */
    private Set<String> allowedOrigins = Collections.emptySet();
    private ResourceHandlerContent content;
    private String describedBy = "";
    private boolean editable = false;
    private String etag = "";
    private PaginationMetadata pagination =
      PaginationMetadata.NOT_PAGINATED;
    private final ImmutableMap.Builder<String, ResourceGeneratorParameter> parameters =
      Immutables.maps().builder();
    private RoutePattern pattern;
    private String resourceBundle;
    private String sourceType;
  }
}
