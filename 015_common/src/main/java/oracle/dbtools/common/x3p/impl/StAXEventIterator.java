/*
 * Turns an XML input stream into X3P events by reading it as StAX events and translating each one.
 * The constructor builds a StAX event reader through JAXP and wraps it in an iterator, and process
 * receives each StAX event and emits zero, one or several X3P events through add. Namespace
 * declarations become prefix-mapping events placed just before the start element or just before
 * the end element they belong to. Ignorable whitespace and event kinds not handled here, such as
 * comments, produce nothing. Reader failures surface as X3P parse exceptions, except an input that
 * ends at its very first position, which yields no events.
 */
package oracle.dbtools.common.x3p.impl;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.Location;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.ProcessingInstruction;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.M2NIterator;
import oracle.dbtools.common.x3p.X3PAttributes;
import oracle.dbtools.common.x3p.X3PBuilder;
import oracle.dbtools.common.xml.JAXP;

/**
 * View StAX events as X3P events.
 */
public class StAXEventIterator extends M2NIterator<XMLEvent, Event> {
    StAXEventIterator(InputStream s) {
        super(read(s));
    }

    @Override
    protected void process(XMLEvent e) {
        e.getEventType();

        if (e.isStartDocument()) {
            add(Event.startDocument());
        }
        else if (e.isEndDocument()) {
            add(Event.endDocument());
        }
        else if (e.isProcessingInstruction()) {
            final ProcessingInstruction pi = (ProcessingInstruction) e;
            add(Event.processingInstruction(pi.getTarget(), pi.getData()));
        }
        else if (e.isCharacters()) {
            final Characters cs = e.asCharacters();

            // Whitespace the parser marks as ignorable is dropped, so only meaningful text becomes
            // a characters event.
            if (!cs.isIgnorableWhiteSpace()) {
                // The text is copied into a fresh array, so the event covers the whole array from
                // offset 0 to its length.
                final char[] chars = cs.getData().toCharArray();
                add(Event.characters(chars, 0, chars.length));
            }
        }
        else if (e.isStartElement()) {
            final StartElement se = e.asStartElement();
            final Iterator<Namespace> ns = se.getNamespaces();

            // Each namespace declared on the element gets its own prefix-mapping event, and all of
            // them are added before the element's start event.
            while (ns.hasNext()) {
                final Namespace n = ns.next();
                add(Event.startPrefixMapping(n.getPrefix(), n.getNamespaceURI()));
            }
            add(Event.startElement(se.getName(), adapt(se.getAttributes())));
        }
        else if (e.isEndElement()) {
            final EndElement ee = e.asEndElement();
            final Iterator<Namespace> ns = ee.getNamespaces();

            // The mappings are ended before the end element event, which mirrors the order used
            // for start elements.
            while (ns.hasNext()) {
                final Namespace n = ns.next();
                add(Event.endPrefixMapping(n.getPrefix()));
            }
            add(Event.endElement(ee.getName()));
        }
    }

    // Attribute -> X3PAttribute, perhaps better if X3PBuilder had an adapting attributes builder
    private X3PAttributes adapt(Iterator<Attribute> attributes) {
        // Each StAX attribute is copied by qualified name and value into an X3P attribute set.
        X3PBuilder.AttributeBuilder b = X3PBuilder.attributes();

        while (attributes.hasNext()) {
            final Attribute a = attributes.next();
            final QName name = a.getName();
            final String value = a.getValue();
            b.attribute(name, value);
        }
        return b.build();
    }

    // convenience read of stream to event iterator
    private static Iterator<XMLEvent> read(InputStream s) {
        try {
            final XMLInputFactory f = JAXP.instance().xmlInputFactory();

            return new XMLEventIterator(f.createXMLEventReader(s));
        }
        catch (XMLStreamException e) {
            // Both the checked stream exception and the factory configuration error become the
            // same unchecked parse exception.
            throw wrap(e);
        }
        catch (FactoryConfigurationError e) {
            throw wrap(e);
        }
    }

    private static RuntimeException wrap(Throwable t) {
        // The cause's message becomes the translatable message, and the cause itself is kept.
        return new X3PParseException(new TranslatableMessage(t.getMessage()), t);
    }

    private static class XMLEventIterator extends AbstractIterator<XMLEvent> implements Closeable {
        /**
         * @param r reader to provide events
         */
        XMLEventIterator(XMLEventReader r) {
            this.r = r;
        }

        @Override
        protected XMLEvent advance() {
            XMLEvent event = null;

            // Once empty input has been detected, no further reads are made and null is returned.
            if (!empty && r.hasNext()) {
                try {
                    event = r.nextEvent();
                }
                catch (XMLStreamException e) {
                    final Location l = e.getLocation();

                    if (l.getLineNumber() == 1 && l.getColumnNumber() == 1 && e.getMessage().indexOf("Premature end of file") != -1) {
                        empty = true;
                        event = null;
                    }
                    else
                        throw wrap(e);
                }
            }
            return event;
        }

        private boolean empty = false;
        private final XMLEventReader r;

        @Override
        public void close() throws IOException {
            // Exceptions from closing the reader are swallowed, so close only fails on an
            // IOException.
            try {
                r.close();
            }
            catch (XMLStreamException e) {
                // ignore
            }
        }
    }
}
