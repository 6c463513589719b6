/*
 * Handler content held either as plain text or as an XML DOM document; contentKind tells which.
 */
package oracle.dbtools.rest.resource.modules;

import org.w3c.dom.Document;

public interface ResourceHandlerContent {
  enum ContentKind {
    TEXT, XML
  }
  
  ContentKind contentKind();
  String text() throws IllegalStateException;
  Document xml();
}
