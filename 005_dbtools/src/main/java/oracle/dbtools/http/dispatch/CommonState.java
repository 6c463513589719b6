/*
 * Holds editable copies of the common dispatch settings and rebuilds them into a CommonMetaData.
 * The constructor seeds the fields from existing metadata, code with access then changes the
 * protected fields, and common() builds a fresh instance from their current values.
 */
package oracle.dbtools.http.dispatch;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.DocumentationPolicy;
import oracle.dbtools.plugin.api.http.annotations.FramePolicy;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/**
 * Mutable state from which a {@link CommonMetaData} is built.
 */
class CommonState
{
  /**
   * The builders start empty so that the constructor can add the source's entries to them.
   */
  protected ImmutableList.Builder<String> accepts = Immutables.lists().builder();
  protected ImmutableList.Builder<String> allowedOrigins = Immutables.lists().builder();
  protected APIDescription apiDescription;
  protected CrossOriginSharingPolicy cors;
  protected APIVersion deprecatedSince;
  protected DocumentationPolicy documentation;
  protected FramePolicy frameOptions;
  protected DispatchHook hook;
  protected APIVersion introducedSince;
  protected Integer pageSize;
  protected PaginationStrategy pagination;
  protected APIVersion removedSince;
  protected String requiresPrivilege;
  protected TransportPolicy transport;
  
  /**
   * Copies through the getters, so cors already includes the allowed-origins override and
   * transport the privilege override. Pagination is copied as stored, since its getter reads an
   * unset strategy as NONE; removedSince, which the metadata does not hold, starts null.
   */
  protected CommonState(CommonMetaData common) {
    // Null lists are skipped rather than added, which leaves the builder empty.
    if (common.accepts() != null)
      this.accepts.add(common.accepts());
    if (common.allowedOrigins() != null)
      this.allowedOrigins.add(common.allowedOrigins());
    this.apiDescription = common.apiDescription();
    this.cors = common.cors();
    this.deprecatedSince = common.deprecatedSince();
    this.documentation = common.documentation();
    this.frameOptions = common.frameOptions();
    this.introducedSince = common.introducedSince();
    this.pageSize = common.pageSize();
    this.pagination = common.pagination;
    this.requiresPrivilege = common.requiresPrivilege();
    this.transport = common.transport();
    this.hook = common.hook();
  }
  
  /**
   * Each call builds a new instance. Through the constructor a pageSize of -1 is stored as null,
   * and an empty list built from a builder counts as unset when the result is later merged.
   */
  protected CommonMetaData common() {
    return new CommonMetaData(
        accepts.build(),
        allowedOrigins.build(),
        cors,
        documentation,
        frameOptions,
        pageSize,
        pagination,
        requiresPrivilege,
        transport,
        hook,
        introducedSince,
        deprecatedSince,
        apiDescription);
  }
}
