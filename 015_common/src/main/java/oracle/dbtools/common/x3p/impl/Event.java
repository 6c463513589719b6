/*
 * An immutable record of one parse event, made through the static factories and replayed to a
 * handler with dispatch. The constructor has one slot per kind of payload and each factory fills
 * only those its type uses. The text and data slots are shared by several types, so their meaning
 * depends on the type. The builder creates these events, the reader passes them to filters and
 * handlers, and the writer turns them into XML.
 */
package oracle.dbtools.common.x3p.impl;

import javax.xml.namespace.QName;

import oracle.dbtools.common.x3p.X3PAttributes;
import oracle.dbtools.common.x3p.X3PHandler;

/**
 * One event of an XML document, which can be replayed to an {@link X3PHandler}.
 */
public final class Event {

    public enum Type {
        START_DOCUMENT, END_DOCUMENT, START_ELEMENT, END_ELEMENT, CHARACTERS, PROCESSING_INSTRUCTION,
        START_PREFIX_MAPPING, END_PREFIX_MAPPING
    }

    private Event(final Type type, final QName name, final X3PAttributes attributes, final String text,
            final String data) {
        this.type = type;
        this.name = name;
        this.attributes = attributes;
        this.text = text;
        this.data = data;
    }

    public static Event startDocument() {
        return new Event(Type.START_DOCUMENT, null, null, null, null);
    }

    public static Event endDocument() {
        return new Event(Type.END_DOCUMENT, null, null, null, null);
    }

    public static Event startElement(final QName name, final X3PAttributes attributes) {
        return new Event(Type.START_ELEMENT, name, attributes, null, null);
    }

    public static Event endElement(final QName name) {
        return new Event(Type.END_ELEMENT, name, null, null, null);
    }

    public static Event characters(final char[] ch, final int start, final int length) {
        // The chosen range is copied into a String at once, so the caller may reuse its buffer;
        // start and length must lie within ch or the String constructor throws.
        return new Event(Type.CHARACTERS, null, null, new String(ch, start, length), null);
    }

    public static Event processingInstruction(final String target, final String data) {
        // The target goes in text and the data in data, matching what dispatch hands back.
        return new Event(Type.PROCESSING_INSTRUCTION, null, null, target, data);
    }

    public static Event startPrefixMapping(final String prefix, final String uri) {
        // The prefix is kept in text and the namespace in data.
        return new Event(Type.START_PREFIX_MAPPING, null, null, prefix, uri);
    }

    public static Event endPrefixMapping(final String prefix) {
        return new Event(Type.END_PREFIX_MAPPING, null, null, prefix, null);
    }

    /**
     * Pass this event to the handler.
     */
    public void dispatch(final X3PHandler handler) {
        switch (type) {
        case START_DOCUMENT:
            handler.startDocument();
            break;
        case END_DOCUMENT:
            handler.endDocument();
            break;
        case START_ELEMENT:
            handler.startElement(name, attributes);
            break;
        case END_ELEMENT:
            handler.endElement(name);
            break;
        case CHARACTERS:
            // Each dispatch builds a new array from the stored string, so a handler that edits the
            // array cannot change the event.
            handler.characters(text.toCharArray(), 0, text.length());
            break;
        case PROCESSING_INSTRUCTION:
            handler.processingInstruction(text, data);
            break;
        case START_PREFIX_MAPPING:
            handler.startPrefixMapping(text, data);
            break;
        default:
            // END_PREFIX_MAPPING is the only type not named above, so it is the one handled here.
            handler.endPrefixMapping(text);
            break;
        }
    }

    public Type type() {
        return type;
    }

    /**
     * @return the element name, for element events
     */
    public QName name() {
        return name;
    }

    /**
     * @return the attributes, for start element events
     */
    public X3PAttributes attributes() {
        return attributes;
    }

    /**
     * @return the characters, the processing instruction target, or the prefix of a mapping
     */
    public String text() {
        return text;
    }

    /**
     * @return the processing instruction data, or the namespace of a prefix mapping
     */
    public String data() {
        return data;
    }

    @Override
    public String toString() {
        // Shows the type plus the name and text when set, e.g. "START_ELEMENT {urn:a}item";
        // attributes and data are left out.
        return type + (name == null ? "" : " " + name) + (text == null ? "" : " " + text);
    }

    private final X3PAttributes attributes;
    private final String data;
    private final QName name;
    private final String text;
    private final Type type;
}
