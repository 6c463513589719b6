/*
 * Source of the raw JAXP factories that JAXPBase configures; an implementation chooses which
 * parser, transformer, StAX and XPath implementations are used.
 */
package oracle.dbtools.common.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPathFactory;

interface JAXPFactory {
  DocumentBuilderFactory documentBuilderFactory();
  SAXParserFactory saxParserFactory();
  TransformerFactory transformerFactory();
  XMLInputFactory xmlInputFactory();
  XPathFactory xpathFactory();
}
