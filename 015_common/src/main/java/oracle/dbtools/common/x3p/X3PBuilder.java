/*
 * Assembles a document as an in-memory list of events that can be replayed through an iterator.
 * Each element start pushes its name on a stack of open elements and each end pops it. In checked
 * mode a mismatched end, or an element still open at build time, throws; otherwise the stack is
 * only bookkeeping. Attributes are assembled separately with AttributeBuilder and passed to
 * startElement or element.
 */
package oracle.dbtools.common.x3p;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import oracle.dbtools.common.x3p.impl.Event;

/**
 * Builds the event stream of an XML document.
 */
public final class X3PBuilder {

    /**
     * Builds the attributes of an element; a null value leaves the attribute out.
     */
    public static final class AttributeBuilder {

        private AttributeBuilder() {
        }

        public AttributeBuilder attribute(final QName name, final String value) {
            if (value != null) {
                attributes.add(new X3PAttribute(name, value));
            }
            return this;
        }

        public AttributeBuilder attribute(final String localName, final String value) {
            return attribute(new QName(XMLConstants.NULL_NS_URI, localName), value);
        }

        public X3PAttributes build() {
            // Copies the list, so attributes added to this builder after build do not change
            // attributes already built.
            return new X3PAttributes(new ArrayList<>(attributes));
        }

        private final List<X3PAttribute> attributes = new ArrayList<>();
    }

    private X3PBuilder(final boolean checked) {
        this.checked = checked;
    }

    /**
     * @param checked whether each end element must match the element open (else
     *        {@link IllegalStateException}) and {@link #build()} must find every element closed
     */
    public static X3PBuilder builder(final boolean checked) {
        return new X3PBuilder(checked);
    }

    public static AttributeBuilder attributes() {
        return new AttributeBuilder();
    }

    public X3PBuilder startDocument() {
        events.add(Event.startDocument());
        return this;
    }

    public X3PBuilder endDocument() {
        events.add(Event.endDocument());
        return this;
    }

    public X3PBuilder startElement(final QName name, final X3PAttributes attributes) {
        open.push(name);
        // Null attributes become the shared empty set, so a handler replaying these events never
        // gets null for a start element.
        events.add(Event.startElement(name, attributes == null ? X3PAttributes.EMPTY : attributes));
        return this;
    }

    public X3PBuilder endElement(final QName name) {
        // poll returns null on an empty stack, so an end with nothing open throws in checked mode
        // with "null is open" instead of failing on the stack.
        final QName top = open.poll();
        if (checked && !name.equals(top)) {
            throw new IllegalStateException("End of " + name + " while " + top + " is open");
        }
        events.add(Event.endElement(name));
        return this;
    }

    public X3PBuilder characters(final String text) {
        // Null and empty text add no event, so element(name, atts, null) yields a start directly
        // followed by its end.
        if (text != null && !text.isEmpty()) {
            events.add(Event.characters(text.toCharArray(), 0, text.length()));
        }
        return this;
    }

    /**
     * An empty element.
     */
    public X3PBuilder element(final QName name) {
        return element(name, null, null);
    }

    public X3PBuilder element(final QName name, final X3PAttributes attributes) {
        return element(name, attributes, null);
    }

    /**
     * An element holding only text (none when null).
     */
    public X3PBuilder element(final QName name, final X3PAttributes attributes, final String text) {
        return startElement(name, attributes).characters(text).endElement(name);
    }

    public Iterator<Event> build() {
        if (checked && !open.isEmpty()) {
            throw new IllegalStateException("Elements not closed: " + open);
        }
        // Returns an iterator over a copy, so events added afterwards do not appear in it and
        // build can be called again.
        return new ArrayList<>(events).iterator();
    }

    private final boolean checked;
    private final List<Event> events = new ArrayList<>();
    private final Deque<QName> open = new ArrayDeque<>();
}
