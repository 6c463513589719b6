/*
 * Sits between a SAX producer and a TransformerHandler and forwards every ContentHandler event to
 * the handler unchanged, except startDocument. There it first writes a fixed XML declaration
 * straight to the writer, when emitDecl is set and a writer was given. Because the declaration is
 * written before the handler sees startDocument, it comes ahead of anything the handler writes.
 * Its exact text, including the trailing newline, therefore comes from this class.
 */
package oracle.dbtools.common.xml;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Passes SAX events to a serializer, first writing the XML declaration itself when asked to, so
 * the declaration always reads {@code <?xml version="1.0" encoding="UTF-8"?>} followed by a newline.
 */
class XmlDecl implements ContentHandler {

    XmlDecl(final boolean emitDecl, final TransformerHandler handler, final Writer out) {
        this.emitDecl = emitDecl;
        this.handler = handler;
        this.out = out;
    }

    @Override
    public void startDocument() throws SAXException {
        // Without a writer, for example when the result wraps an output stream instead, nothing is
        // written here.
        if (emitDecl && out != null) {
            try {
                out.write(DECLARATION);
            } catch (final IOException e) {
                // ContentHandler methods may only throw SAXException, so the write failure is
                // wrapped.
                throw new SAXException(e);
            }
        }
        // Called only after the declaration so the handler's output follows it on the same writer.
        handler.startDocument();
    }

    @Override
    public void setDocumentLocator(final Locator locator) {
        handler.setDocumentLocator(locator);
    }

    @Override
    public void endDocument() throws SAXException {
        handler.endDocument();
    }

    @Override
    public void startPrefixMapping(final String prefix, final String uri) throws SAXException {
        handler.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(final String prefix) throws SAXException {
        handler.endPrefixMapping(prefix);
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes atts)
            throws SAXException {
        handler.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        handler.endElement(uri, localName, qName);
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        handler.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(final char[] ch, final int start, final int length) throws SAXException {
        handler.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(final String target, final String data) throws SAXException {
        handler.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(final String name) throws SAXException {
        handler.skippedEntity(name);
    }

    /**
     * The trailing newline puts the root element on the next line.
     */
    private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    private final boolean emitDecl;
    private final TransformerHandler handler;
    /**
     * Must be the writer the handler writes to, or the declaration would land in a different
     * place.
     */
    private final Writer out;
}
