/*
 * Serialises events into a string and returns it as UTF-8 bytes. A stack of open elements records
 * each one's name as written, its prefix bindings, and whether it holds child elements or text,
 * which decide where line breaks and end tags go. A start tag stays unclosed until the next event,
 * so an element with nothing inside becomes <a/>.
 */
package oracle.dbtools.common.x3p.impl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import oracle.dbtools.common.x3p.X3PAttribute;
import oracle.dbtools.common.x3p.X3PPath;
import oracle.dbtools.common.x3p.X3PWriterOptions;

/**
 * Writes an event stream as XML text (UTF-8). Namespace declarations are written where the
 * element and attribute names need them; elements with only text keep it on their line; text of
 * the elements the options name is written as CDATA.
 */
public final class X3PWriter {

    private X3PWriter(final X3PWriterOptions options) {
        this.options = options;
    }

    public static byte[] write(final Iterator<Event> events, final X3PWriterOptions options) {
        final X3PWriter writer = new X3PWriter(options);
        if (options.emitDecl()) {
            writer.out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // Marks the line as used so the root element goes on a new line after the declaration.
            writer.lineStarted = true;
        }
        while (events.hasNext()) {
            writer.write(events.next());
        }
        // Closes a start tag left open when the stream ends without its end event.
        writer.closeStartTag(false);
        return writer.out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void write(final Event event) {
        switch (event.type()) {
        case START_PREFIX_MAPPING:
            // Held for the next start tag, where each becomes an xmlns attribute unless already in
            // scope; a null prefix means the default namespace.
            declared.put(event.text() == null ? "" : event.text(), event.data());
            break;
        case START_ELEMENT:
            startElement(event);
            break;
        case END_ELEMENT:
            endElement();
            break;
        case CHARACTERS:
            // With indenting on, whitespace-only text is dropped; with it off, all text is written
            // as given.
            if (options.indent() >= 0 && event.text().trim().isEmpty()) {
                // formatting whitespace is replaced by the writer's own indenting
                break;
            }
            closeStartTag(false);
            if (!open.isEmpty()) {
                // Marking the element as holding text keeps its end tag on the same line.
                open.peek().text = true;
            }
            // CDATA is used only for text directly inside an open element whose path the options
            // name; a "]]>" is split across two sections, so "a]]>b" becomes
            // <![CDATA[a]]]]><![CDATA[>b]]>.
            if (!open.isEmpty() && options.isCData(new X3PPath(path))) {
                out.append("<![CDATA[").append(event.text().replace("]]>", "]]]]><![CDATA[>")).append("]]>");
            } else {
                escape(event.text(), false);
            }
            break;
        case PROCESSING_INSTRUCTION:
            closeStartTag(false);
            newLine();
            out.append("<?").append(event.text());
            if (event.data() != null && !event.data().isEmpty()) {
                out.append(' ').append(event.data());
            }
            out.append("?>");
            break;
        default:
            break;
        }
    }

    private void startElement(final Event event) {
        closeStartTag(false);
        if (!open.isEmpty()) {
            open.peek().children = true;
        }
        // Each element gets its own copy of its parent's bindings, or of the root scope, so
        // declarations made here reach only its descendants.
        final Map<String, String> scope = new HashMap<>(open.isEmpty() ? ROOT_SCOPE : open.peek().scope);
        final Map<String, String> declarations = new LinkedHashMap<>();
        for (final Map.Entry<String, String> d : declared.entrySet()) {
            declare(d.getKey(), d.getValue(), scope, declarations);
        }
        declared.clear();
        final QName name = event.name();
        final String element = qualified(name, true, scope, declarations);
        final List<String> attributes = new ArrayList<>();
        if (event.attributes() != null) {
            for (final X3PAttribute attribute : event.attributes()) {
                attributes.add(qualified(attribute.getName(), false, scope, declarations));
                attributes.add(attribute.getValue());
            }
        }
        // No break before a root element that opens the output; after the declaration or a
        // processing instruction it goes on a new line.
        if (!open.isEmpty() || lineStarted) {
            newLine();
        }
        out.append('<').append(element);
        for (final Map.Entry<String, String> d : declarations.entrySet()) {
            out.append(' ').append(d.getKey().isEmpty() ? "xmlns" : "xmlns:" + d.getKey()).append("=\"");
            escape(d.getValue(), true);
            out.append('"');
        }
        for (int i = 0; i < attributes.size(); i += 2) {
            out.append(' ').append(attributes.get(i)).append("=\"");
            escape(attributes.get(i + 1), true);
            out.append('"');
        }
        path.add(name);
        open.push(new Open(element, scope));
        startTagOpen = true;
    }

    private void endElement() {
        if (open.isEmpty()) {
            return;
        }
        if (startTagOpen) {
            closeStartTag(true);
        } else {
            final Open element = open.peek();
            // Only elements with child elements and no text put the end tag on its own line, one
            // level less indented; mixed content ends inline so no whitespace is added.
            if (element.children && !element.text) {
                newLine(open.size() - 1);
            }
            out.append("</").append(element.name).append('>');
        }
        open.pop();
        path.remove(path.size() - 1);
    }

    private void closeStartTag(final boolean empty) {
        if (startTagOpen) {
            out.append(empty ? "/>" : ">");
            startTagOpen = false;
        }
    }

    private void newLine() {
        newLine(open.size());
    }

    private void newLine(final int depth) {
        if (options.indent() >= 0) {
            out.append('\n');
            // Writes depth times the width in spaces, e.g. depth 2 with indent 4 gives eight; a
            // negative indent writes nothing but still marks the line started.
            for (int i = 0; i < depth * options.indent(); ++i) {
                out.append(' ');
            }
        }
        lineStarted = true;
    }

    /**
     * The name as written, declaring its namespace in this element when it is not in scope.
     */
    private String qualified(final QName name, final boolean element, final Map<String, String> scope,
            final Map<String, String> declarations) {
        final String uri = name.getNamespaceURI() == null ? XMLConstants.NULL_NS_URI : name.getNamespaceURI();
        String prefix = name.getPrefix() == null ? XMLConstants.DEFAULT_NS_PREFIX : name.getPrefix();
        // Names in the XML namespace always use the reserved xml prefix, which needs no
        // declaration.
        if (XMLConstants.XML_NS_URI.equals(uri)) {
            return XMLConstants.XML_NS_PREFIX + ':' + name.getLocalPart();
        }
        if (uri.isEmpty()) {
            // An unqualified element under a non-empty default namespace needs xmlns="" to leave
            // it; unqualified attributes never take the default namespace, so they need nothing.
            if (element && !scope.getOrDefault("", "").isEmpty()) {
                declare("", "", scope, declarations);
            }
            return name.getLocalPart();
        }
        if (!element && prefix.isEmpty()) {
            // An attribute cannot use the default namespace, so an unprefixed namespaced attribute
            // borrows a prefix bound to its URI or gets a generated one.
            prefix = prefixFor(uri, scope);
        }
        if (!uri.equals(scope.get(prefix))) {
            declare(prefix, uri, scope, declarations);
        }
        return prefix.isEmpty() ? name.getLocalPart() : prefix + ':' + name.getLocalPart();
    }

    private static String prefixFor(final String uri, final Map<String, String> scope) {
        for (final Map.Entry<String, String> e : scope.entrySet()) {
            if (!e.getKey().isEmpty() && uri.equals(e.getValue())) {
                return e.getKey();
            }
        }
        int n = 0;
        // Takes the first unused generated prefix, e.g. ns1 when ns0 is already in scope.
        while (scope.containsKey("ns" + n)) {
            ++n;
        }
        return "ns" + n;
    }

    private static void declare(final String prefix, final String uri, final Map<String, String> scope,
            final Map<String, String> declarations) {
        // A binding already in force adds nothing; otherwise the scope is updated at once so later
        // names in the same tag see it.
        if (!uri.equals(scope.get(prefix))) {
            scope.put(prefix, uri);
            declarations.put(prefix, uri);
        }
    }

    private void escape(final String text, final boolean attribute) {
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            switch (c) {
            case '<':
                out.append("&lt;");
                break;
            case '>':
                out.append("&gt;");
                break;
            case '&':
                out.append("&amp;");
                break;
            case '"':
                out.append(attribute ? "&quot;" : "\"");
                break;
            case '\n':
            case '\r':
            case '\t':
                if (attribute) {
                    // In attribute values these become character references, e.g. a tab becomes
                    // &#9;, since a parser would otherwise turn them into spaces.
                    out.append("&#").append((int) c).append(';');
                } else {
                    out.append(c);
                }
                break;
            default:
                out.append(c);
            }
        }
    }

    /**
     * The writer's record of an open element: the name as written in its start tag, its prefix
     * bindings, and whether it has child elements or text.
     */
    private static final class Open {
        Open(final String name, final Map<String, String> scope) {
            this.name = name;
            this.scope = scope;
        }

        boolean children;
        final String name;
        final Map<String, String> scope;
        boolean text;
    }

    /**
     * Bindings above the root: only the empty prefix, bound to no namespace; each root element
     * copies it and never changes it.
     */
    private static final Map<String, String> ROOT_SCOPE = new HashMap<>();

    static {
        ROOT_SCOPE.put("", "");
    }

    /**
     * Prefix mappings from events, waiting for the next start element.
     */
    private final Map<String, String> declared = new LinkedHashMap<>();
    private boolean lineStarted;
    private final Deque<Open> open = new ArrayDeque<>();
    private final X3PWriterOptions options;
    private final StringBuilder out = new StringBuilder();
    private final List<QName> path = new ArrayList<>();
    private boolean startTagOpen;
}
