package oracle.dbtools.common.x3p;

import javax.xml.namespace.QName;

/**
 * Receives the events of an XML document as an {@link X3PReader} reads them.
 */
public interface X3PHandler {

    /**
     * Only ch[start] through ch[start + length - 1] are the text; the array may hold more.
     */
    void characters(char[] ch, int start, int length);

    void endDocument();

    void endElement(QName name);

    void endPrefixMapping(String prefix);

    void processingInstruction(String target, String data);

    void skippedEntity(String name);

    void startDocument();

    void startElement(QName name, X3PAttributes atts);

    void startPrefixMapping(String prefix, String uri);
}
