/*
 * Handler contract for XML-defined modules. It adds an HTTP method and a page size, and narrows
 * content and parameters to their XML types. A fluent Builder assembles a handler and its
 * parameters.
 */
package oracle.dbtools.rest.resource.modules.xml;

import oracle.dbtools.rest.resource.modules.ResourceHandler;

public interface XMLResourceHandler extends ResourceHandler {
  
  public static interface Builder {

    public Builder acceptable (String... acceptable);

    public XMLResourceHandler build ();
    
    public Builder method (String method);

    public Builder pageSize (int pageSize);

    public Builder type (String type);
    
    Builder content (XMLResourceHandlerContent content);

    public Builder content (CharSequence text);

    Builder add (XMLResourceParameter parameter);

    Builder add (Iterable<? extends XMLResourceParameter> parameter);
    
  }

  String method();
  
  /**
   * -1 means the handler inherits the module's page size, as XMLPaginationMetadata resolves it.
   */
  int pageSize();
  
  @Override
  XMLResourceHandlerContent content ();
  
  @Override
  public Iterable<? extends XMLResourceParameter> parameters();

}
