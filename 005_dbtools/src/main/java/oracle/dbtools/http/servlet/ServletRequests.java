package oracle.dbtools.http.servlet;

import java.util.Objects;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * {@linkplain ServletRequests} apply additional utility functions on top of {@linkplain HttpRequests}.
 */
@Provides
public class ServletRequests
{
  /**
   * Returns the {@linkplain Services} instance associated with the specified request.
   */
  public Services services(ServletRequest request)
  {
    // A request without the Services attribute is an error, not an empty result.
    Services services = (Services) request.getAttribute(Services.SERVICES_ATTRIBUTE);
    if (services == null)
    {
      throw new IllegalStateException();
    }
    
    return services;
  }

  
  /**
   * Add the specified {@linkplain Services} {@code services} as an attribute with the
   * key {@link Services#SERVICES_ATTRIBUTE} to a new request being composed
   * from {@code request}, and return a wrapper containing the new attribute.
   * <p>
   * The {@linkplain Services} specified in {@code request} are replaced
   * with the specified {@code services},
   * whose purpose may be to expose a different set of capabilities or
   * to restrict access to a given capability.
   */
  public ImmutableHttpServletRequest services(ServletRequest request, Services services)
  {
    Objects.requireNonNull(request);
    Objects.requireNonNull(services);
    
    // The locator comes from the new services, so both attributes describe the same capabilities.
    InstanceLocator locator = services.acquire(InstanceLocator.class);
    
    // Each key is removed before it is added, so the value inherited from request is replaced
    // rather than kept alongside.
    ImmutableHttpServletRequest modified = 
      requests.modify(request)
        .removeAttribute(Services.SERVICES_ATTRIBUTE)
        .addAttribute(Services.SERVICES_ATTRIBUTE, services)
        .removeAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE)
        .addAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE, locator)
        .build();
    
    return modified;
  }


  private ServletRequests(HttpRequests requests)
  {
    this.requests = requests;
  }

  
  public static final ServletRequests getInstance()
  {
    return INSTANCE;
  }
  
  
  /**
   * Built eagerly at class initialisation; every caller shares this one instance.
   */
  private static final ServletRequests INSTANCE =
    new ServletRequests(HttpRequests.getInstance());
  
  
  private final HttpRequests requests;
 
}
