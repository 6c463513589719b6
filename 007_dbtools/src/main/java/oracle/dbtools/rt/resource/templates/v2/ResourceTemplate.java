package oracle.dbtools.rt.resource.templates.v2;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Collections;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityBase;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.paging.Pagination;
import oracle.dbtools.rt.uri.HasURITemplate;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.URITemplates;
import oracle.dbtools.rt.uri.ValidURITemplate;
import oracle.dbtools.rt.validation.NotNull;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rt.web.WebException;

/**
 * Resource template.
 * <p>
 * A resource template provides a description of any resource that matches the URI
 * pattern.
 * </p>
 */
public class ResourceTemplate
extends
  TenantEntityBase
implements
  HasURITemplate,
  TenantEntity
{

  public static enum ETagType {
    HASH,
    NONE,
    QUERY
  }

  public Set<String> allowedMethods() {
    return this.allowedMethods;
  }

  /**
   * Returns a pseudo-handler under ETAG_METHOD that describes how to compute the ETag, or null
   * when ETags are off. HASH gives empty content and QUERY carries the ETag query.
   */
  public ResourceHandler etag() {
    String content = "";
    switch ( etagType ) {
      case NONE :
        return null;
      case QUERY :
        content = etagQuery;
        break;
      default :
        break;
    }
    final ResourceHandler.ResourceHandlerBuilder builder = ResourceHandler.builder();
    builder.method( ETAG_METHOD );
    builder.content( content );
    return builder.build();
  }

  public String etagQuery() {
    return etagQuery;
  }

  /**
   * The type is set only here, so it always matches the query. Null gives NONE, blank or
   * whitespace gives HASH, and any other text gives QUERY.
   */
  public void etagQuery( final String etagQuery ) {
    this.etagQuery = etagQuery;
    if ( null == etagQuery ) {
      etagType = ETagType.NONE;
    }
    else if ( etagQuery.trim().isEmpty() ) {
      etagType = ETagType.HASH;
    }
    else {
      etagType = ETagType.QUERY;
    }
  }

  public ETagType etagType() {
    return etagType;
  }

  /**
   * Returns the inbound values which should be bound to the ResourceHandler bind
   * variables.
   *
   * @param handler
   *          The handler.
   * @param itemsPerPage
   *          The items per page.
   * @param uri
   *          The URI.
   * @param headers
   *          The HTTP headers.
   * @return The inbound values.
   */
  public Map<String, Object> inboundValues( final ResourceHandler handler, final int itemsPerPage, final String uri, final EntityHeaders headers ) {
    // Requires a pattern. uriTemplate() is null while pattern is null.
    final URITemplate template = this.uriTemplate();
    final Map<String, String> params = template.decode( uri );
    final Map<String, Object> bindsByName = new LinkedHashMap<>();

    // Add the implicit parameters - these are parameters that are not explicitly
    // declared but appear in the URI template.
    final Set<String> implicitNames = implicitParameterNames( handler );
    for ( final String name : implicitNames ) {
      // Implicit binds get the raw decoded string with no type conversion. The value is null if
      // the URI lacks that parameter.
      bindsByName.put( name, params.get( name ) );
    }

    // Put the explicit parameter values
    final Iterable<ResourceParameter> explicitParameters = handler.inbound();
    // Explicit binds come after implicit ones. A bind name that matches an implicit name therefore
    // ends up with the converted explicit value.
    for ( final ResourceParameter binding : explicitParameters ) {
      String value = null;
      if ( ResourceParameter.Kind.HEADER.equals( binding.kind() ) ) {
        final EntityHeader header = headers.header( binding.originalName() );
        // A missing header leaves the bind out of the map. A missing URI parameter, by contrast,
        // is still bound to the conversion of null.
        if ( header != null ) {
          value = header.value();
          final Object primitive = PrimitiveTypes.valueOf( value, binding.primitiveType() );
          bindsByName.put( binding.bindName(), primitive );
        }
      }
      else {
        // Otherwise we only support URI binds
        value = params.get( binding.originalName() );
        final Object primitive = PrimitiveTypes.valueOf( value, binding.primitiveType() );
        bindsByName.put( binding.bindName(), primitive );
      }
    }
    // The value of the HTTP header X-APEX-USER
    final EntityHeader currentUser = headers.header( "X-APEX-USER" );
    if ( currentUser != null ) {
      // Added after the explicit binds, so when the header is present it overrides any explicit
      // bind named current_user.
      bindsByName.put( CURRENT_USER, currentUser.value() );
    }
    // Always set the page_size bind
    bindsByName.put( "page_size", Integer.valueOf( itemsPerPage ) );
    // The page offset may also be passed as a header, but it only takes effect if it is not
    // present in the URI
    long pageOffset = 0L;
    // The URI value wins. The header is read only when the URI gives no value or an empty one.
    String text = params.get( "page_offset" );
    if ( NullOrEmpty.nullOrEmpty( text ) ) {
      final EntityHeader pageHeader = headers.header( "X-APEX-PAGE-OFFSET" );
      if ( pageHeader != null ) {
        text = pageHeader.value();
      }
    }
    if ( !NullOrEmpty.nullOrEmpty( text ) ) {
      try {
        // A value that fails to parse gives 400 Bad Request with reason "page.offset".
        pageOffset = (Long) PrimitiveTypes.valueOf( text, Long.class );
      }
      catch ( final NumberFormatException e ) {
        throw WebException.badRequest(
                Reason.reason(
                        "page.offset",
                        new TranslatableMessage( ResourceTemplateMessages.class, "ReTargetingDispatcher.1",
                                "page offset must be a number", new Object[0] ) ) );
      }
    }
    // The row window comes from the page offset and the page size. These three keys are written
    // last and overwrite any earlier bind with the same name.
    final long rowOffset = Pagination.rowOffset( pageOffset, itemsPerPage );
    final long rowCount = Pagination.rowCount( pageOffset, itemsPerPage );
    bindsByName.put( "row_offset", Long.valueOf( rowOffset ) );
    bindsByName.put( "row_count", Long.valueOf( rowCount ) );
    bindsByName.put( "page_offset", Long.valueOf( pageOffset ) );
    return bindsByName;
  }

  @Override
  public TenantIdentifier parentId() {
    return moduleId;
  }

  @Override
  public void parentId( final TenantIdentifier moduleId ) {
    this.moduleId = moduleId;
  }

  /**
   * Rebuilds the URI template at once, so uriTemplate() never reflects an old pattern or priority.
   */
  public void pattern( final String pattern ) {
    this.pattern = pattern;
    updateUriTemplate();
  }

  public void priority( final int priority ) {
    this.priority = priority;
    updateUriTemplate();
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append( "ResourceTemplate [pattern=" ).append( pattern ).append( ", priority=" ).append( priority ).append( ", etagQuery=" ).append( etagQuery )
            .append( "]" );
    return builder.toString();
  }

  @Override
  public URITemplate uriTemplate() {
    // The field is transient and may be null, for example after deserialization. It is rebuilt
    // here and stays null only when pattern is null.
    if ( uriTemplate == null ) {
      updateUriTemplate();
    }
    return this.uriTemplate;
  }

  /**
   * Returns the implicit parameter names.
   *
   * @param handler
   *          The handler.
   * @return A set of the implicit parameter names.
   */
  Set<String> implicitParameterNames( final ResourceHandler handler ) {
    // Keeps the URI template's parameter order. Names that the handler declares as parameters,
    // matched by original name, are removed.
    final URITemplate template = uriTemplate();
    final Set<String> params = new LinkedHashSet<>();
    params.addAll( template.parameters() );
    final Iterator<String> iter = explicitParameters( handler );
    // Remove the explicitly bound parameters
    Collections.removeAll( params, iter );
    return params;
  }

  /**
   * Returns an iterator over the original names of the explicit parameters.
   *
   * @param handler
   *          The handler.
   * @return An iterator over the original names of the explicit parameters.
   */
  private Iterator<String> explicitParameters( final ResourceHandler handler ) {
    // Uses parameters() rather than inbound(). Any declared parameter name is therefore excluded
    // from implicit binds, even if it is not bound inbound.
    final Iterator<ResourceParameter> in = Iterators.iterator( handler.parameters() );
    final Iterator<String> out = Iterators.transform( in, new Transform<ResourceParameter, String>() {

      @Override
      public String apply( final ResourceParameter x ) {
        return x.originalName();
      }

    } );
    return out;
  }

  /**
   * Update the URI template.
   */
  private void updateUriTemplate() {
    if ( pattern == null ) {
      uriTemplate = null;
    }
    else {
      uriTemplate = URITemplates.uriTemplate( pattern, priority );
    }
  }

  /**
   * TreeSet keeps the methods sorted and free of duplicates.
   */
  private final Set<String> allowedMethods = new TreeSet<>();

  /**
   * The ETag query.
   */
  private String etagQuery;

  private ETagType etagType = ETagType.NONE;

  /**
   * The module id.
   */
  private TenantIdentifier moduleId;

  @ValidURITemplate
  @NotNull
  private String pattern;

  private int priority;

  /**
   * The name used in bind variables to identify the current user.
   */
  private static final String CURRENT_USER = "current_user";

  /**
   * The method value for the pseudo method used to define how to compute the ETag value(s).
   */
  private static final String ETAG_METHOD = "__ETAG__";

  /**
   * The transient URI template corresponding to the resource pattern.
   * This is recreated when necessary.
   */
  private transient URITemplate uriTemplate;

}
