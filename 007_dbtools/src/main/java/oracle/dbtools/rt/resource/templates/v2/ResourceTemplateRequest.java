/*
 * Binds one matched ResourceTemplate, the ResourceHandler chosen for the request's method, and the
 * incoming RequestEntity into a single ResourceRequest. Instances are made only through adapt,
 * which resolves the page size once in the constructor. Most methods then delegate: content and
 * explicit parameters come from the handler, while implicit parameter names and inbound bind
 * values come from the template, using the request path and headers.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.util.ArrayList;
import java.util.Map;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.resource.generator.ResourceRequests;
import oracle.dbtools.rt.web.RequestEntity;

/**
 * An implementation of the {@code ResourceRequest} interface for resource templates.
 */
public class ResourceTemplateRequest
implements
  ResourceRequest
{

  @Override
  public String content() {
    return handler.content();
  }

  @Override
  public Iterable<ResourceParameter> explicitParameters() {
    // Wraps whatever parameters() returns so callers can iterate over the handler's declared
    // parameters.
    return Iterables.iterable( handler.parameters() );
  }

  @Override
  public Iterable<String> implicitParameters() {
    // These are the URI-template variables left over after removing every handler parameter's
    // original name.
    return template.implicitParameterNames( handler );
  }

  @Override
  public Map<String, Object> inboundValues() {
    // Recomputed on each call from the request path and headers, using the page size resolved in
    // the constructor for page_size and the row binds.
    return template.inboundValues( handler, itemsPerPage, request.path(), request.headers() );
  }

  @Override
  public int itemsPerPage() {
    return itemsPerPage;
  }

  @Override
  public Pair<EntityHeaders, Map<String, Object>> outboundValues( final Map<String, Object> results ) {
    // Passes this request so the shared helper can read its handler and request while mapping
    // results to headers and values.
    return ResourceRequests.outboundValues( this, results );
  }

  @Override
  public String[] preferredContentType() {
    // When the header is absent the result is null, not an empty array, so callers must check for
    // null.
    final EntityHeader preferred = request.headers().header( "X-APEX-PREFERRED-CONTENT-TYPE" );
    if ( preferred == null ) {
      return null;
    }
    final ArrayList<String> values = new ArrayList<>();
    // Copies every value of the header in order, so a header carrying two values yields a
    // two-element array.
    Iterables.add( values, preferred.values() );
    return values.toArray( new String[values.size()] );
  }

  @Override
  public RequestEntity request() {
    return request;
  }

  static ResourceRequest adapt( final ResourceTemplate template, final ResourceHandler handler, final int itemsPerPage, final RequestEntity request ) {
    // A null handler yields a null request rather than an exception, so callers must check the
    // result for null.
    if ( handler == null ) {
      return null;
    }
    return new ResourceTemplateRequest( template, handler, request, itemsPerPage );
  }

  private ResourceTemplateRequest(
      final ResourceTemplate template,
      final ResourceHandler handler,
      final RequestEntity request,
      final int itemsPerPageFromHeader ) {
    this.template = template;
    this.handler = handler;
    // A non-negative handler setting takes precedence over the supplied value
    final int itemsPerPage = handler.itemsPerPage();
    // Zero counts as a handler setting; a handler value of 25 with 10 supplied gives 25, while -1
    // with 10 supplied gives 10.
    if ( itemsPerPage >= 0 ) {
      this.itemsPerPage = itemsPerPage;
    }
    else {
      this.itemsPerPage = itemsPerPageFromHeader;
    }
    this.request = request;
  }

  private final ResourceHandler handler;

  private final int itemsPerPage;

  private final RequestEntity request;

  private final ResourceTemplate template;

}
