/*
 * Immutable bundle of per-endpoint dispatch settings: accepted types, CORS origins and policy,
 * documentation and frame policies, page size and pagination, required privilege, transport, a
 * hook, and API version and description data. merge builds a new instance that takes each child
 * value where set and the parent's otherwise, so layered settings resolve down to COMMON_DEFAULTS.
 * Several getters derive their result instead of returning the stored value: cors() forces ALLOW
 * when origins are listed, transport() forces SECURE when a privilege is required, and
 * pagination() infers ITEM_OFFSET from a positive page size.
 */
package oracle.dbtools.http.dispatch;

import java.util.Collections;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.DocumentationPolicy;
import oracle.dbtools.plugin.api.http.annotations.FramePolicy;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

public class CommonMetaData
{
  /**
   * Sentinel page size meaning not paged; the constructor stores it as null, so in a merge a
   * parent's size fills in for it.
   */
  private static final Integer _NOT_PAGED = new Integer(-1);

  private final Iterable<String>            accepts;
  private final Iterable<String>            allowedOrigins;
  private final APIDescription              apiDescription;
  private final CrossOriginSharingPolicy    cors;
  private final APIVersion                  deprecatedSince;
  private final DocumentationPolicy         documentation;
  private final FramePolicy                 frameOptions;
  private final DispatchHook                hook;
  private final APIVersion                  introducedSince;
  private final Integer                     pageSize;
  /**
   * Package-visible so CommonState can copy the raw strategy rather than the NONE or ITEM_OFFSET
   * value that pagination() derives.
   */
  final PaginationStrategy                  pagination;
  private final String                      requiresPrivilege;
  private final TransportPolicy             transport;

  CommonMetaData(Iterable<String> accepts,
                 Iterable<String> allowedOrigins,
                 CrossOriginSharingPolicy cors,
                 DocumentationPolicy documentation,
                 FramePolicy frameOptions,
                 Integer pageSize,
                 PaginationStrategy pagination,
                 String requiresPrivilege,
                 TransportPolicy transport,
                 DispatchHook hook,
                 APIVersion introducedSince,
                 APIVersion deprecatedSince,
                 APIDescription apiDescription)
  {
    this.accepts = accepts;
    this.allowedOrigins = allowedOrigins;
    this.cors   = cors;
    this.documentation = documentation;
    this.frameOptions = frameOptions;
    // Example: -1 becomes null and 25 stays 25; a null argument also stays null, since equals
    // against null is false.
    this.pageSize = _NOT_PAGED.equals(pageSize) ? null : pageSize;
    this.pagination = pagination;
    this.requiresPrivilege = requiresPrivilege;
    this.transport = transport;
    this.hook = hook;
    this.introducedSince = introducedSince;
    this.deprecatedSince = deprecatedSince;
    this.apiDescription = apiDescription;
  }
  
  public Iterable<String> accepts() {
    return accepts;
  }
  
  public Iterable<String> allowedOrigins() {
    return allowedOrigins;
  }

  public CrossOriginSharingPolicy cors()
  {
    // Any listed origin overrides the stored policy, so a stored INHERIT or null together with one
    // allowed origin still reads as ALLOW.
    if ( ! NullOrEmpty.nullOrEmpty(allowedOrigins) ) 
      return CrossOriginSharingPolicy.ALLOW; // if allowed origins
    
    return cors;
  }
  
  public APIVersion deprecatedSince() {
    return deprecatedSince;
  }
  
  public DocumentationPolicy documentation() {
    return documentation;
  }

  /**
   * Compares accepts, cors, documentation, frameOptions, pageSize, pagination, requiresPrivilege
   * and transport only; allowedOrigins, hook, the version fields and apiDescription take no part,
   * and hashCode uses the same eight fields so the two agree.
   */
  @Override
  public boolean equals(Object obj)
  {
    if ( this == obj )
      return true;
    if ( obj == null )
      return false;
    if ( getClass() != obj.getClass() )
      return false;
    CommonMetaData other = (CommonMetaData) obj;
    if ( accepts == null ) {
      if ( other.accepts != null )
        return false;
    }
    else if ( !accepts.equals(other.accepts) )
      return false;
    if ( cors != other.cors )
      return false;
    if ( documentation != other.documentation )
      return false;
    if ( frameOptions != other.frameOptions )
      return false;
    if ( pageSize == null ) {
      if ( other.pageSize != null )
        return false;
    }
    else if ( !pageSize.equals(other.pageSize) )
      return false;
    if ( pagination != other.pagination )
      return false;
    if ( requiresPrivilege == null ) {
      if ( other.requiresPrivilege != null )
        return false;
    }
    else if ( !requiresPrivilege.equals(other.requiresPrivilege) )
      return false;
    if ( transport != other.transport )
      return false;
    return true;
  }

  public FramePolicy frameOptions() {
    return frameOptions;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((accepts == null) ? 0 : accepts.hashCode());
    result = prime * result + ((cors == null) ? 0 : cors.hashCode());
    result = prime * result + ((documentation == null) ? 0 : documentation.hashCode());
    result = prime * result + ((frameOptions == null) ? 0 : frameOptions.hashCode());
    result = prime * result + ((pageSize == null) ? 0 : pageSize.hashCode());
    result = prime * result + ((pagination == null) ? 0 : pagination.hashCode());
    result = prime * result + ((requiresPrivilege == null) ? 0 : requiresPrivilege.hashCode());
    result = prime * result + ((transport == null) ? 0 : transport.hashCode());
    return result;
  }
  
  public DispatchHook hook() {
    return hook;
  }
  
  public APIVersion introducedSince() {
    return introducedSince;
  }
  
  public APIDescription apiDescription() {
    return apiDescription;
  }
  
  /**
   * A null or empty privilege means public, and merge also treats an empty privilege as unset, so
   * an endpoint stays public unless some layer names a privilege.
   */
  public boolean isPublic() {
    return NullOrEmpty.nullOrEmpty(requiresPrivilege());
  }
  
  public Integer pageSize() {
    return pageSize;
  }
  
  public boolean paginated() {
    return PaginationStrategy.paginated(pagination());
  }
  
  /**
   * Example: a stored null strategy with pageSize 25 yields ITEM_OFFSET, and with pageSize null
   * yields NONE; a stored strategy other than NONE is returned unchanged whatever the size.
   */
  public PaginationStrategy pagination() {
    PaginationStrategy pagination = this.pagination;
    if ( pagination == null )
      pagination = PaginationStrategy.NONE;
    
    if ( pagination == PaginationStrategy.NONE && pageSize != null && pageSize > 0 ) {
      pagination = PaginationStrategy.ITEM_OFFSET;
    }
    
    return pagination;
  }
  
  public String requiresPrivilege() {
    return requiresPrivilege;
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("CommonMetaData [accepts=");
    builder.append(accepts);
    builder.append(", allowedOrigins=");
    builder.append(allowedOrigins);
    builder.append(", cors=");
    builder.append(cors);
    builder.append(", documentation=");
    builder.append(documentation);
    builder.append(", frameOptions=");
    builder.append(frameOptions);
    builder.append(", pageSize=");
    builder.append(pageSize);
    builder.append(", pagination=");
    builder.append(pagination);
    builder.append(", requiresPrivilege=");
    builder.append(requiresPrivilege);
    builder.append(", transport=");
    builder.append(transport);
    builder.append(", apiDescription=");
    builder.append(apiDescription);
    builder.append("]");
    return builder.toString();
  }
  
  public TransportPolicy transport() {
    // The privilege check comes first, so an endpoint with requiresPrivilege set reads as SECURE
    // even when ANY is stored.
    if ( ! isPublic() ) 
      return TransportPolicy.SECURE; // if we're required to obtain a grant, then only secure transport.

    return transport;
  }

  /**
   * this is the child, and ancestor supplies each value this instance leaves unset. Example: a
   * child pageSize of null with a parent of 50 gives 50.
   */
  CommonMetaData merge(CommonMetaData ancestor) {
    return _merge(this, ancestor);
  }
  
  /**
   * The lists and the privilege count as unset when null or empty, cors also when INHERIT, and
   * every other field only when null. Stored fields are read directly, so derived getter values
   * such as a forced ALLOW or SECURE are not carried into the result.
   */
  private CommonMetaData _merge(CommonMetaData child, CommonMetaData parent) {
    Iterable<String> accepts = NullOrEmpty.nullOrEmpty(child.accepts) ? parent.accepts : child.accepts;
    Iterable<String> allowedOrigins = NullOrEmpty.nullOrEmpty(child.allowedOrigins) ? parent.allowedOrigins : child.allowedOrigins;
    CrossOriginSharingPolicy cors = child.cors != null && CrossOriginSharingPolicy.INHERIT != child.cors ? child.cors : parent.cors;
    DocumentationPolicy documentation = child.documentation == null ? parent.documentation : child.documentation;
    FramePolicy frameOptions = child.frameOptions == null ? parent.frameOptions : child.frameOptions;
    // Because the constructor already turned -1 into null, a child declared with -1 takes the
    // parent's size instead of switching paging off.
    Integer pageSize = child.pageSize == null ? parent.pageSize : child.pageSize;
    PaginationStrategy pagination = child.pagination == null ? parent.pagination : child.pagination;
    String requiresPrivilege = NullOrEmpty.nullOrEmpty(child.requiresPrivilege) ? parent.requiresPrivilege : child.requiresPrivilege;
    TransportPolicy transport = child.transport == null ? parent.transport : child.transport;
    DispatchHook hook = child.hook == null ? parent.hook : child.hook;
    APIVersion introducedSince = child.introducedSince == null ? parent.introducedSince : child.introducedSince;
    APIVersion deprecatedSince = child.deprecatedSince== null ? parent.deprecatedSince : child.deprecatedSince;
    APIDescription apiDescription = child.apiDescription == null ? parent.apiDescription : child.apiDescription;
    
    return new CommonMetaData(accepts, allowedOrigins, cors, documentation, frameOptions, pageSize, pagination, requiresPrivilege, transport, hook, introducedSince, deprecatedSince, apiDescription);
  }
  
  /**
   * Root layer for merges: ALLOW CORS, AUTHORIZED documentation, SAME_ORIGIN frames, no paging, no
   * privilege and ANY transport; its -1 page size is stored as null.
   */
  public static final CommonMetaData COMMON_DEFAULTS = new CommonMetaData(
      Collections.emptyList(),
      Collections.emptyList(),
      CrossOriginSharingPolicy.ALLOW, 
      DocumentationPolicy.AUTHORIZED, 
      FramePolicy.SAME_ORIGIN, 
      -1, 
      PaginationStrategy.NONE, 
      "",
      TransportPolicy.ANY,
      null, null, null, null);
  
  /**
   * All-null layer: merging a child onto it keeps only the child's set values, and merging it onto
   * a parent yields the parent's values.
   */
  public static final CommonMetaData INHERIT_DEFAULTS = new CommonMetaData(
      null, 
      null, 
      null, 
      null, 
      null, 
      null, 
      null, 
      null,
      null,
      null, 
      null,
      null,
      null);
}
