/*
 * Supplies JAXP factories through the JAXPFactory interface by calling each factory class's
 * default-instance method. That method skips the system property and service loader lookup and
 * returns the JDK's built-in implementation. Every call returns a new factory, so one caller's
 * settings do not reach another's.
 */
package oracle.dbtools.common.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPathFactory;

/**
 * The JDK's own JAXP implementations, whatever other implementations are on the class path.
 */
class ForceJAXPFactories implements JAXPFactory {

    @Override
    public DocumentBuilderFactory documentBuilderFactory() {
        return DocumentBuilderFactory.newDefaultInstance();
    }

    @Override
    public SAXParserFactory saxParserFactory() {
        return SAXParserFactory.newDefaultInstance();
    }

    @Override
    public TransformerFactory transformerFactory() {
        return TransformerFactory.newDefaultInstance();
    }

    @Override
    public XMLInputFactory xmlInputFactory() {
        // StAX names this method newDefaultFactory rather than newDefaultInstance, but it too
        // returns the built-in implementation.
        return XMLInputFactory.newDefaultFactory();
    }

    @Override
    public XPathFactory xpathFactory() {
        return XPathFactory.newDefaultInstance();
    }
}
