/*
 * Hands out JAXP parsers, transformers and factories that are all set up the same restrictive way,
 * on top of raw factories from the JAXPFactory given to the constructor. Most public methods ask
 * that source for a factory, turn on secure processing, and replace entity or URI resolution and
 * error reporting with the nested handlers before building the requested object. clone and
 * toString run an identity transform through these transformers, so any warning or error during
 * either one surfaces as a thrown TransformerException. Subclasses pick the implementation by
 * passing their own JAXPFactory and may narrow the return types.
 */
package oracle.dbtools.common.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathFactory;

import oracle.dbtools.common.util.StreamCopy;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public abstract class JAXPBase {
  /**
   * Copies a document by running an identity transform from a DOMSource into an empty DOMResult;
   * the transformer creates a new Document for the result, so the copy is detached from d.
   */
  public Document clone( Document d ) throws TransformerException {
    TransformerFactory tfactory = transformerFactory();
    Transformer        tx = tfactory.newTransformer();
    // With the factory's rethrowing listener attached, any warning or error aborts the copy with
    // an exception.
    tx.setErrorListener( tfactory.getErrorListener() );
    DOMSource          source = new DOMSource( d );
    DOMResult          result = new DOMResult();
    tx.transform( source, result );
    Document          cloned = (Document) result.getNode();
    return            cloned;
  }
  
  public DocumentBuilder documentBuilder() throws ParserConfigurationException {
    DocumentBuilderFactory factory = documentBuilderFactory();
    // Namespace awareness is set on top of the restrictions applied in documentBuilderFactory, so
    // every builder maps prefixes to namespace URIs.
    factory.setNamespaceAware( true );
    DocumentBuilder        builder = factory.newDocumentBuilder();
    // Warnings, recoverable errors and fatal errors all abort parsing with the original
    // SAXParseException.
    builder.setErrorHandler( RethrowErrorHandler.INSTANCE );
    return                 builder;
  }
  
  public SAXParser saxParser() throws ParserConfigurationException, SAXException {
    SAXParserFactory factory = factories.saxParserFactory();
    factory.setFeature( XMLConstants.FEATURE_SECURE_PROCESSING, true );
    factory.setNamespaceAware( true );
    SAXParser        parser = factory.newSAXParser();
    // Every external entity the reader requests resolves to empty content, so the document parses
    // as if those entities were absent.
    parser.getXMLReader().setEntityResolver( IgnoreEntityResolver.INSTANCE );
    return           parser;
  }
  
  /**
   * Compiles the stylesheet read from xslt; imports and includes it references go through the
   * factory's URIResolver and get empty content.
   */
  public Transformer transformer( Reader xslt ) throws TransformerConfigurationException {
    TransformerFactory factory = transformerFactory();
    Transformer        transformer = factory.newTransformer( new StreamSource( xslt ) );
    // Copying the rethrowing listener onto the transformer makes errors at transform time throw as
    // well, not only errors during compilation.
    transformer.setErrorListener( factory.getErrorListener() );
    return              transformer;
  }
  
  public Transformer transformer() throws TransformerConfigurationException {
    TransformerFactory factory = transformerFactory();
    Transformer        transformer = factory.newTransformer();
    transformer.setErrorListener( factory.getErrorListener() );
    return              transformer;
  }
  
  /**
   * Serializes a whole document or any subtree as text through the identity transformer, using its
   * default output properties.
   */
  public String toString( Node n ) throws TransformerException {
    Transformer        tx = transformer();
    StringWriter       w = new StringWriter();
    DOMSource          source = new DOMSource( n );
    Result             result = new StreamResult( w );
    tx.transform( source, result );
    return             w.toString();
  }
  
  /**
   * Every transformer in this class is built through this method, so these settings apply to
   * clone, toString and both transformer methods.
   */
  public TransformerFactory transformerFactory() throws TransformerConfigurationException {
    TransformerFactory factory = factories.transformerFactory();
    factory.setFeature( XMLConstants.FEATURE_SECURE_PROCESSING, true );
    factory.setURIResolver( IgnoreURIResolver.INSTANCE );
    factory.setErrorListener( RethrowErrorListener.INSTANCE );
    return              factory;
  }
  
  /**
   * StAX settings: DontResolveExternals answers entity lookups, and DTD support, entity
   * replacement, external entities and validation are all switched off.
   */
  public XMLInputFactory xmlInputFactory() {
    XMLInputFactory factory = factories.xmlInputFactory();
    factory.setXMLResolver( DontResolveExternals.INSTANCE );
    factory.setProperty( XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE );
    factory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE );
    factory.setProperty( XMLInputFactory.SUPPORT_DTD, Boolean.FALSE );
    factory.setProperty( XMLInputFactory.IS_VALIDATING, Boolean.FALSE );
    return              factory;
  }
  
  /**
   * Returned as supplied; no features are set on the XPath factory.
   */
  public XPathFactory xpathFactory() {
    XPathFactory      factory = factories.xpathFactory();
    return            factory;
  }
  
  /**
   * factories supplies unconfigured factories; it is kept for the object's lifetime and consulted
   * again on every call.
   */
  protected JAXPBase( JAXPFactory factories ) {
    this.factories = factories;
  }
  
  /**
   * DOM settings: secure processing, no entity expansion, no validation and no XInclude; the two
   * access attributes go through setAttribute because some parsers reject them.
   */
  private DocumentBuilderFactory documentBuilderFactory() throws ParserConfigurationException {
    DocumentBuilderFactory factory = factories.documentBuilderFactory();
    factory.setFeature( XMLConstants.FEATURE_SECURE_PROCESSING, true );
    factory.setExpandEntityReferences( false );
    factory.setValidating( false );
    factory.setXIncludeAware( false );
    setAttribute( factory, XMLConstants.ACCESS_EXTERNAL_DTD, "" );
    setAttribute( factory, XMLConstants.ACCESS_EXTERNAL_SCHEMA, "" );
    return             factory;
  }
  
  /**
   * Returns the factory whether or not the attribute was accepted, so a rejected attribute leaves
   * the other settings in place instead of failing the build.
   */
  private DocumentBuilderFactory setAttribute( DocumentBuilderFactory factory, String name, Object value ) {
    try {
      factory.setAttribute( name, value );
    } catch( Throwable t ) {
      // attribute not supported by this implementation, ignore
    }
    return              factory;
  }
  
  private final JAXPFactory factories;
  
  /**
   * Shared stateless handler that turns every SAX report, even a warning, into a thrown exception.
   */
  private static final class RethrowErrorHandler  implements ErrorHandler{    
    @Override public void error( SAXParseException exception ) throws SAXException {
      throw exception;
    }
    @Override public void fatalError( SAXParseException exception ) throws SAXException {
      throw exception;
    }
    @Override public void warning( SAXParseException exception ) throws SAXException {
      throw exception;
    }

    static final RethrowErrorHandler INSTANCE = new RethrowErrorHandler();
  }
  
  private static final class IgnoreEntityResolver implements EntityResolver {
    @Override public InputSource resolveEntity( String publicId, String systemId ) throws SAXException, IOException {
      return new InputSource( new StringReader( "" ) );
    }

    static final IgnoreEntityResolver INSTANCE = new IgnoreEntityResolver();
  }
  
  /**
   * Transformer counterpart of RethrowErrorHandler: warnings, errors and fatal errors are all
   * rethrown unchanged.
   */
  private static final class RethrowErrorListener implements ErrorListener {
    @Override public void error( TransformerException exception ) throws TransformerException {
      throw exception;
    }
    @Override public void fatalError( TransformerException exception ) throws TransformerException {
      throw exception;
    }
    @Override public void warning( TransformerException exception ) throws TransformerException {
      throw exception;
    }

    static final RethrowErrorListener INSTANCE = new RethrowErrorListener();
  }
  
  /**
   * Answers every href with an empty stream source, whatever the base.
   */
  private static final class IgnoreURIResolver implements URIResolver {
    @Override public Source resolve( String href, String base ) throws TransformerException {
      return new StreamSource( new StringReader( "" ) );
    } 
    
    static final IgnoreURIResolver INSTANCE = new IgnoreURIResolver();
  }
  
  /**
   * StAX resolver that returns StreamCopy.emptyStream() for every entity, whatever its ids, base
   * URI or namespace.
   */
  private static class DontResolveExternals implements XMLResolver {
    @Override public Object resolveEntity( String publicID, String systemID, String baseURI, String namespace ) throws XMLStreamException {      
      return StreamCopy.emptyStream();
    }
    
    static final DontResolveExternals INSTANCE = new DontResolveExternals();
  }
}
