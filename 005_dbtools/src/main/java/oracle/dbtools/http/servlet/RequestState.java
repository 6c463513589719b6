/*
 * Takes a changeable snapshot of an HttpServletRequest: its method, attributes, headers, cookies,
 * principal, URI, servlet config and form body, held in builders and plain fields so that they can
 * be altered. The copy constructor rebuilds every builder from the source's built values, so two
 * states can then be changed independently. Cookies are kept apart from the headers, which is why
 * removing the Cookie header also clears the cookie list. headers() and uri() build fresh values
 * on each call, so they show every change made before the call.
 */
package oracle.dbtools.http.servlet;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeaders;

class RequestState
{
  public RequestState(HttpServletRequest instance)
  {
    original = instance;
    
    this.principals = HttpServletRequestPrincipal.principals(instance);
    
    method = instance.getMethod();
    
    // Attributes are copied into the builder now, so a name the source request gains later is not
    // seen here.
    ImmutableMap.Builder<String,Object> attributes = Immutables.maps().builder(); 
    this.attributes = attributes;
    Enumeration<String> attributeNames = instance.getAttributeNames();
    while (attributeNames.hasMoreElements())
    {
      String name = attributeNames.nextElement();
      Object value = instance.getAttribute(name);
      attributes.add(name, value);
    }
    
    // Starts from an empty builder and adds the request's headers, so later adds and removes only
    // touch this builder.
    headers = Entities.headers();
    headers.add(Entities.headers(instance));
    
    cookies = new ArrayList<>();
    
    Iterables.add(cookies, Iterables.iterable(instance.getCookies()));
    
    principal = principal(instance);
    
    uri = UriRequest.builder(instance);
    
    // The config is only known when the request implements HasServletConfig; otherwise it stays
    // null and readers must allow for that.
    if (instance instanceof HasServletConfig)
    {
      servletConfig = ((HasServletConfig)instance).getServletConfig();
    }
    else
    {
      servletConfig = null;
    }
    
    formBody = FormBody.formBody(instance);
    
  }

  
  /**
   * Builders are rebuilt from built snapshots so changes to this copy leave the source unchanged,
   * while the request, principals, principal, config and form body are shared by reference.
   */
  RequestState(RequestState existing)
  {
    this.original = existing.original;
    this.principals = existing.principals;
    
    this.method = existing.method;

    ImmutableMap.Builder<String,Object> attributes = Immutables.maps().builder(); 
    this.attributes = attributes;
    attributes.add(existing.attributes.build());
    
    headers = Entities.headers();
    headers.add(existing.headers.build());

    cookies = new ArrayList<>(existing.cookies);
    
    principal = existing.principal;
    // Carries the flag over so a principal removed on the source state stays removed on the copy.
    principalRemoved = existing.principalRemoved;

    uri = UriRequest.builder(existing.uri.build());
    
    servletConfig = existing.servletConfig;
    
    formBody = existing.formBody;
    
    contentType = existing.contentType;
  }
  
  void addCookie(String name, String value)
  {
    Cookie cookie = new javax.servlet.http.Cookie(name, value);
    cookies.add(cookie);    
  }


  void addHeaders(String... headerValuePairs)
  {
    headers.addHeaders(headerValuePairs);
  }
  
  
  void addParameter(String name, String value)
  {
    uri.addParameter(name, value);
  }

  
  void contentType(String type)
  {
    this.contentType = type;
  }
  
  /**
   * The content type is merged in at build time rather than stored in the header builder, so
   * removeHeaders("Content-Type") does not clear a type set through contentType(String).
   */
  EntityHeaders headers()
  {
    EntityHeaders headers = this.headers.build();
    if (contentType != null)
    {
      headers = Entities.merge(headers, Entities.headers("Content-Type", contentType));
    }
    
    return headers;
  }
  
  
  void method(String method)
  {
    this.method = method;
  }
  
  
  /**
   * For removeHeaders("Accept", "Cookie") the name check fails, the loop finds Cookie and clears
   * the cookie list, then both headers are removed from the builder.
   */
  void removeHeaders(CharSequence name, CharSequence... additionalHeaders)
  {
    if (HttpHeader.COOKIE.matches(name))
    {
      cookies.clear();
    }
    else
    {
      for (CharSequence header : additionalHeaders)
      {
        if (HttpHeader.COOKIE.matches(header))
        {
          cookies.clear();
        }
      }
    }
    
    headers.remove(name, additionalHeaders);
  }
  
  
  void removeParameter(String name)
  {
    uri.removeParameter(name);
  }
  
  
  void setParameter(String name, String value)
  {
    uri.setParameter(name, value);
  }
  
  
  UriRequest uri()
  {
    return uri.build();
  }
  
 
  private RoleBasedPrincipal principal(HttpServletRequest instance)
  {
    return HttpServletRequestPrincipal.principal(instance);
  }
  

  final HttpServletRequest original;
  final transient RoleBasedPrincipals principals;
  final EntityHeaders.Builder headers;
  final ImmutableMap.Builder<String,Object> attributes;
  final UriRequest.Builder uri;
  
  final List<Cookie> cookies;
  RoleBasedPrincipal principal;
  boolean principalRemoved;
  ServletConfig servletConfig;
  
  FormBody formBody;
  
  String method;
  String contentType;
}
