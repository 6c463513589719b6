/*
 * Builds a SAXResult whose SAX events are written as XML text to a given stream, with indentation,
 * CDATA elements and the XML declaration driven by XMLSerializerOptions. The constructor fixes the
 * handler chain once: an XmlDecl built around a TransformerHandler from the shared JAXP
 * transformer factory, whose output passes through NewlineNormalizer. The setters that would
 * change the handler or system id throw instead.
 */
package oracle.dbtools.common.xml;

import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

class NormalizedSAXResult extends SAXResult {
  NormalizedSAXResult( StreamResult out, XMLSerializerOptions options ) {
    super.setHandler( contentHandler( out, options ) );
  }

  /**
   * The handler is fixed in the constructor; replacing it would bypass the configured serializer.
   */
  @Override public void setHandler( ContentHandler handler ) {
    throw new UnsupportedOperationException();
  }

  @Override public void setLexicalHandler( LexicalHandler handler ) {
    throw new UnsupportedOperationException();
  }

  @Override public void setSystemId( String systemId ) {
    throw new UnsupportedOperationException();
  }

  private static ContentHandler contentHandler( StreamResult out, XMLSerializerOptions options ) {
    try {
      TransformerFactory transFact = JAXP.instance().transformerFactory();
      SAXTransformerFactory saxTransFact = (SAXTransformerFactory) transFact;
      // A negative indent means no indentation; zero or more sets the indent width on the factory
      // before the handler is created.
      if( options.indent() >= 0 ) {
        saxTransFact.setAttribute( INDENT_WIDTH, Integer.valueOf( options.indent() ) );
      }
      TransformerHandler h = saxTransFact.newTransformerHandler();
      Transformer t = h.getTransformer();
      t.setErrorListener( transFact.getErrorListener() );
      // The serializer never writes a declaration itself; XmlDecl decides that from
      // options.emitDecl() and writes to the raw writer of out.
      t.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
      if( options.indent() >= 0 ) {
        t.setOutputProperty( OutputKeys.INDENT, "yes" );
      } else {
        t.setOutputProperty( OutputKeys.INDENT, "no" );
      }
      if( options.cdataElements().size() > 0 ) {
        t.setOutputProperty( OutputKeys.CDATA_SECTION_ELEMENTS, cdata( options.cdataElements() ) );
      }
      StreamResult output = NewlineNormalizer.normalize( out );
      h.setResult( output );
      return new XmlDecl( options.emitDecl(), h, out.getWriter() );
    } catch( TransformerConfigurationException e ) {
      throw new RuntimeException( e );
    }
  }

  /**
   * Builds the space-separated list that CDATA_SECTION_ELEMENTS expects, putting the namespace URI
   * and a colon before names that have one; e.g. {urn:x}a then b gives "urn:x:a b " with a
   * trailing space.
   */
  private static String cdata( Set<QName> cData ) {
    StringBuilder b = new StringBuilder();
    for( QName element : cData ) {
      String ns = element.getNamespaceURI();
      String localPart = element.getLocalPart();
      if( !ns.isEmpty() ) {
        b.append( ns );
        b.append( ':' );
      }
      b.append( localPart );
      b.append( ' ' );
    }
    return b.toString();
  }

  /**
   * Factory attribute that sets the indentation width.
   */
  private static final String INDENT_WIDTH = "indent-number";
}
