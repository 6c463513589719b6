/*
 * Handler content that can be rebuilt as text or as an XML DOM document, through a builder
 * obtained from modify.
 */
package oracle.dbtools.rest.resource.modules.xml;

import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

import org.w3c.dom.Document;

public interface XMLResourceHandlerContent extends ResourceHandlerContent {

  public static interface Builder {
    
    XMLResourceHandlerContent build ();

    Builder text (String text);

    Builder xml (Document xml);
      
  }
  
  Builder modify ();
  
}
