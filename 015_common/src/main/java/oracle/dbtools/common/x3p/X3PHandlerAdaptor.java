/*
 * A handler whose every callback is empty, to be subclassed by code that needs only some events;
 * the reader also uses one when no handler is set, so events are read and discarded.
 */
package oracle.dbtools.common.x3p;

import javax.xml.namespace.QName;

/**
 * An {@link X3PHandler} that does nothing with the events; subclasses handle those they need.
 */
public class X3PHandlerAdaptor implements X3PHandler {

    @Override
    public void characters(final char[] ch, final int start, final int length) {
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void endElement(final QName name) {
    }

    @Override
    public void endPrefixMapping(final String prefix) {
    }

    @Override
    public void processingInstruction(final String target, final String data) {
    }

    @Override
    public void skippedEntity(final String name) {
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void startElement(final QName name, final X3PAttributes atts) {
    }

    @Override
    public void startPrefixMapping(final String prefix, final String uri) {
    }
}
