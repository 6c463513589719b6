/*
 * Handler that renders X3P events as JSON into a StringBuilder, which XMLToJSONStream drains
 * between reader steps. Each element becomes a named object with its attributes as properties, and
 * its text becomes text content. The path stack follows the open elements. The prevSibling stack
 * has one slot per open level, holding the path of the last child that closed there, and this is
 * how runs of elements the profile marks as multiple are grouped into one array. Prefix mappings
 * wait in prefixes until the next start tag writes them as xmlns properties.
 */
package oracle.dbtools.rt.json.xml;

import java.io.StringWriter;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StringBuilders;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.x3p.X3PAttribute;
import oracle.dbtools.common.x3p.X3PAttributes;
import oracle.dbtools.common.x3p.X3PElement;
import oracle.dbtools.common.x3p.X3PHandlerAdaptor;
import oracle.dbtools.common.x3p.X3PPath;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONRenderer;

/**
 * X3P handler that transforms the X3P event stream to JSON.
 */
public class XMLToJSONWriter
    extends X3PHandlerAdaptor {

    XMLToJSONWriter(String docBase, JSONProfile profile) {
        this.docBase = URIs.create(docBase);
        this.profile = profile;
        reset();
    }

    public byte[] bytes() {
        renderer.flush(false);
        return StringBuilders.bytes(bytes);
    }

    public void characters(char[] ch,
                           int start,
                           int length) {
        if(null != text) {
            text.write(ch, start, length);
        }
    }

    public void endDocument() {
        renderer.end();
        if(!prevSibling.isEmpty()) prevSibling.pop();
    }

    @Override
    public void endElement(QName name) {
        super.endElement(name);
        X3PPath path = path();
        X3PPath prevSibling = prevSibling();
        // Looks at the last child of the closing element. For example, if the final child was a
        // multiple entry, the array that the entries opened is closed here, before the element's
        // own object ends.
        if(prevSibling != null && profile.hasMultipleElements(prevSibling)) {
            renderer.endArray();
        }
        if(!this.path.isEmpty()) this.path.pop();
        if(!this.prevSibling.isEmpty()) this.prevSibling.pop();
        if(!NullOrEmpty.nullOrEmpty(text)) { 
            renderer.flush(false);
            renderer.text(text.getBuffer());
        }
        renderer.end();
        text = null;
        // The parent's slot now records this element's full path, so the next sibling can tell
        // whether it continues the same run.
        prevSibling(path);
    }

    public void reset() {
        StringBuilders.reset(bytes);
    }
    
    public void startDocument() {
        prevSibling.push(null);
        renderer.start();
    }

    @Override
    public void startElement(QName name, X3PAttributes atts) {
        super.startElement(name, atts);
        path.push(name);
        X3PPath path = path();
        X3PPath prevSibling = prevSibling();
        // With /feed/entry marked as multiple, the first entry finds a different or null previous
        // sibling, so it writes the "entry" name and opens the array. A second entry finds
        // /feed/entry as its previous sibling and only starts a new object inside that array. A
        // following sibling of a different kind closes the array first.
        if(!path.equals(prevSibling) && profile.hasMultipleElements(prevSibling)) { 
            renderer.endArray();
        }
        if(profile.hasMultipleElements(path) && !path.equals(prevSibling)) {
            renderer.name(name);
            renderer.startArray();
        }
        if(!profile.hasMultipleElements(path)) {
            renderer.name(name);        
        }
        renderer.start();
        // Mappings seen since the last element are written onto this element and then cleared, so
        // each declaration appears once. LinkedHashMap keeps them in declaration order.
        for(Map.Entry<String, String> entry : prefixes.entrySet()) {
            renderer.property(xmlns(entry.getKey()), entry.getValue());
        }
        prefixes.clear();
        for(X3PAttribute attribute : atts) {
            QName attrName = attribute.getName();
            String value = attribute.getValue();
            // When the profile selects this element, an href first gets alt=json added to its
            // query string and is then resolved against the document base, so it becomes an
            // absolute JSON link.
            if(HREF.equals(attrName.getLocalPart()) && profile.rewriteHref(new X3PElement(path,atts))) {
                value = resolve(XMLToJSON.mutatePath(value));
            }
            renderer.property(attrName, value);
        }
        text = new StringWriter();
        this.prevSibling.push(null);
    }

    private String resolve(String path) {
        return URIs.resolve(docBase, path).toString();
    }
    
    /**
     * Records the prefix mapping so that it is written as an xmlns property of the next element.
     */
    public void startPrefixMapping(String prefix,
                                   String uri) {
        prefixes.put(prefix, uri);
    }

    private X3PPath path() {
        return new X3PPath(path);
    }

    private X3PPath prevSibling() {
        X3PPath p = null;
        if(!prevSibling.isEmpty()) {
            p = prevSibling.peek();
        }
        return p;
    }

    private void prevSibling(X3PPath path) {
        if(prevSibling.size() > 0) {
            prevSibling.set(prevSibling.size() - 1, path);
        }
    }

    /**
     * The default namespace becomes a plain xmlns name, while a named prefix becomes a QName whose
     * prefix is xmlns.
     */
    private QName xmlns(String prefix) {
        if(NullOrEmpty.nullOrEmpty(prefix)) {
            return new QName("xmlns");
        }
        return new QName(null, prefix, "xmlns");
    }

    private final StringBuilder bytes = new StringBuilder();
    private final URI docBase;
    private final Stack<QName> path = new Stack<QName>();
    private final Map<String, String> prefixes = new LinkedHashMap<String, String>();
    private final Stack<X3PPath> prevSibling = new Stack<X3PPath>();
    private final JSONProfile profile;
    private StringWriter text = null;
    private final JSONRenderer renderer = new JSONFormatter(bytes);

    private static final String HREF = "href";
}
