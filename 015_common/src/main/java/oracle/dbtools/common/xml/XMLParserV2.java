/*
 * Supplies one shared JAXPBase built on the oracle.xml.jaxp JX factories and offers it to
 * dependency injection through @Provides. Each override calls the base method, so every
 * restriction set there still applies, and then casts the result to the JX type so callers can use
 * that API directly. The document builder also gets a resolver that fails on any external entity.
 */
package oracle.dbtools.common.xml;

import java.io.IOException;
import java.io.Reader;

import javax.inject.Inject;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathFactory;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.xml.jaxp.JXDocumentBuilder;
import oracle.xml.jaxp.JXDocumentBuilderFactory;
import oracle.xml.jaxp.JXSAXParser;
import oracle.xml.jaxp.JXSAXParserFactory;
import oracle.xml.jaxp.JXSAXTransformerFactory;
import oracle.xml.jaxp.JXTransformer;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * JAXP access backed by the Oracle XML parser v2 factories; StAX and XPath
 * factories fall back to the default JAXP implementations.
 */
@Provides( XMLParserV2.class )
public class XMLParserV2 extends JAXPBase {
  /**
   * The constructor is private, so instances come only from instance() or injection; each one
   * creates its own XMLParserV2Factory.
   */
  @Inject
  private XMLParserV2() {
    super( new XMLParserV2Factory() );
  }
  
  @Override
  public XMLDocument clone( Document d ) throws TransformerException {
    Document         cloned = super.clone( d );
    // Class.cast throws ClassCastException if the transform produced a Document that is not an
    // XMLDocument.
    return           (XMLDocument) XMLDocument.class.cast( cloned );
  }
  
  @Override
  public JXDocumentBuilder documentBuilder() throws ParserConfigurationException {
    JXDocumentBuilder        impl = (JXDocumentBuilder) JXDocumentBuilder.class.cast( super.documentBuilder() );
    // Replaces entity resolution with a resolver that throws, so a document that refers to an
    // external entity fails to parse instead of reading it.
    impl.setEntityResolver(
      new EntityResolver() {
        @Override public InputSource resolveEntity( String publicId, String systemId ) throws SAXException, IOException {
          throw new SAXParseException( "Resolving external entities is forbidden", null );
        }
      }
    );
    return            impl; 
  }
  
  @Override
  public JXSAXParser saxParser() throws ParserConfigurationException, SAXException {
    return (JXSAXParser) JXSAXParser.class.cast( super.saxParser() );
  }
  
  @Override
  public JXTransformer transformer() throws TransformerConfigurationException {
    return (JXTransformer) JXTransformer.class.cast( super.transformer() );
  }
  
  @Override
  public JXTransformer transformer( Reader xslt ) throws TransformerConfigurationException {
    return (JXTransformer) JXTransformer.class.cast( super.transformer( xslt ) );
  }
  
  /**
   * Narrows the type only; clone, toString and both transformer methods call this, so they all run
   * on the factory returned here.
   */
  @Override public JXSAXTransformerFactory transformerFactory() throws TransformerConfigurationException {
    return (JXSAXTransformerFactory) JXSAXTransformerFactory.class.cast( super.transformerFactory() );
  }
  
  public static XMLParserV2 instance() {
    return INSTANCE; 
  }
  
  /**
   * Created when the class is initialized; instance() returns this same object every time.
   */
  private static final XMLParserV2 INSTANCE = new XMLParserV2();
  
  /**
   * Each call builds a new JX factory, so settings JAXPBase applies to one factory do not carry
   * over to the next.
   */
  private static final class XMLParserV2Factory implements JAXPFactory {
    @Override public JXDocumentBuilderFactory documentBuilderFactory() {
      return new JXDocumentBuilderFactory();
    }
    
    @Override public JXSAXParserFactory saxParserFactory() {
      return new JXSAXParserFactory();
    }
    
    @Override public JXSAXTransformerFactory transformerFactory() {
      return new JXSAXTransformerFactory();
    }
    
    @Override
    public XMLInputFactory xmlInputFactory() {
      return fallback.xmlInputFactory();
    }
    
    @Override
    public XPathFactory xpathFactory() {
      return fallback.xpathFactory();
    }
    
    private final ForceJAXPFactories fallback = new ForceJAXPFactories();
  }
}
