/*
 * Read-only description of a REST resource handler: its route pattern, source type, content,
 * parameters, pagination, allowed origins, etag and related settings, plus a mapping from
 * parameters to aliases through getAlias. Changes go through modify(), which returns a Builder
 * pre-filled with the current values. build() on that Builder returns a new instance, so callers
 * keep the changed result rather than expecting this object to change.
 */
package oracle.dbtools.rest.resource.generator;

import oracle.dbtools.common.aliasing.AliasProvider;
import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

public interface ResourceGeneratorMetadata
  extends AliasProvider
{
  Iterable<String> allowedOrigins();
  ResourceHandlerContent content();
  String describedBy();
  boolean editable();
  String etag();
  @Override
  String getAlias(Aliasable aliasable);
  PaginationMetadata pagination();
  Iterable<ResourceGeneratorParameter> parameters();
  RoutePattern pattern();
  String resourceBundle();
  String sourceType();
  
  /**
   * Modifies this instance by returning a new builder using the previous
   * instance values.
   * @return a pre-populated builder containing this instance values.
   */
  Builder modify();
  
  /**
   * True when a parameter with exactly this name belongs to the metadata.
   */
  boolean uses(String parameterName);
  
    public static interface Builder
    {
        Builder allowedOrigins(String ...origins);

        Builder add(
            final Iterable<ResourceGeneratorParameter> parms);

        Builder add(
            final ResourceGeneratorParameter parm);

        ResourceGeneratorMetadata build();

        Builder content(final CharSequence content);

        Builder content(final ResourceHandlerContent content);

        Builder describedBy(final String describedBy);

        Builder editable(final boolean editable);

        Builder etag(final String etag);

        Builder pagination(final int pageSize, final PaginationStrategy strategy);

        Builder pagination(final PaginationMetadata pagination);

        Builder pattern(final RoutePattern pattern);

        Builder remove(
            final String parmName);
        
        Builder resourceBundle(final String resourceBundle);

        Builder sourceType(
            final String sourceType);
    }
}
