/*
 * Converts a stream of JSON tokens into an X3P event sequence that describes one XML element tree.
 * transform checks the opening tokens and hands off to object, and object and array call each
 * other recursively as nested values appear. Each object gets its own ElementBuilder, which
 * collects prefix-mapping events, attributes and child content, and end() joins them in document
 * order. A single Namespaces instance is shared by the whole walk. Each builder enters a namespace
 * scope when it is created and leaves it in end(), so nested scopes follow the nesting of the
 * JSON.
 */
package oracle.dbtools.rt.json.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.x3p.Namespaces;
import oracle.dbtools.common.x3p.X3PBuilder;
import oracle.dbtools.common.x3p.impl.Event;
import oracle.dbtools.json.JSONParser;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * JSON to X3P transformation utility. The top-level object must hold a single property whose
 * object value becomes the root element. String, number and boolean properties become
 * attributes, a "$t" property becomes the text content, and a "prefix$local" name maps to a
 * prefixed QName.
 */
public abstract class JSON2X3PReader {

    /**
     * Reads exactly three tokens up front: an opening brace, one property name and another opening
     * brace. That property name becomes the root element's name, and object then reads tokens up
     * to the closing brace of the root element's own object. The outer object's closing brace is
     * never read here.
     */
    public static Iterator<Event> transform(Iterator<JSONToken> json) {
        Namespaces ns = new Namespaces();
        Iterator<Event> xml = null;
        if(json.hasNext()) {
            JSONToken start = json.next();
            if(JSONToken.Type.START_OBJECT == start.type()) {
                JSONToken name = json.next();
                if(JSONToken.Type.PROPERTY_NAME == name.type()) {
                    JSONToken value = json.next();
                    if(JSONToken.Type.START_OBJECT == value.type()) {
                        xml = object(ns, name.propertyName(), json);
                    } else {
                        throw JSONParser.error(value.toString(),"{");
                    }
                } else {
                    throw JSONParser.error(name.toString(), "name");
                }
            } else {
                throw JSONParser.error(start.toString(), "{");
            }
        } else {
            throw JSONParser.eof("{");
        }
        return xml;
    }

    /**
     * Each object in the array becomes an element that carries the array's property name. For
     * example, "entry":[{},{}] gives two entry elements, one after the other. Scalars, and arrays
     * nested directly inside arrays, fall into the default branch and raise an error. Reaching the
     * end of input before the closing bracket raises an end-of-input error.
     */
    private static Iterator<Event> array(Namespaces ns, String name, Iterator<JSONToken> json) {
        List<Iterator<Event>> elements = new ArrayList<Iterator<Event>>();
        while(json.hasNext()) {
            JSONToken event = json.next();
            switch(event.type()) {
                case START_OBJECT:
                    elements.add(object(ns, name, json));
                    break;
                case END_ARRAY:
                    return Iterators.sequence(elements.iterator());
                default:
                    // A scalar inside an array is rejected.
                    throw JSONParser.error(event.toString(),"{,]");
            }
        }
        throw JSONParser.eof("]");
    }

    /**
     * Reads tokens eagerly until the matching closing brace. The whole subtree has been consumed
     * from the token iterator before this method returns. Child objects and arrays are added as
     * content in the order their properties appear.
     */
    private static Iterator<Event> object(Namespaces ns, String name, Iterator<JSONToken> json) {
        ElementBuilder builder = new ElementBuilder(ns, name);
        // A closing brace breaks out of the labelled block, which skips the end-of-input throw.
        // The throw is reached only when the tokens run out first.
        SEARCH:
        {
            while(json.hasNext()) {
                JSONToken event = json.next();
                switch(event.type()) {
                    case PROPERTY_NAME:
                        String propertyName = event.propertyName();
                        String text = null;
                        JSONToken value = json.next();
                        switch(value.type()) {
                            case NULL_VALUE:
                                // A null value leaves text unset, so the property produces neither
                                // an attribute nor text.
                                text = null;
                                break;
                            case START_OBJECT:
                                builder.content(object(ns, propertyName, json));
                                break;
                            case STRING_VALUE:
                                text = value.stringValue();
                                break;
                            case NUMERIC_VALUE:
                                text = PrimitiveTypes.string(value.numberValue());
                                break;
                            case BOOLEAN_VALUE:
                                text = PrimitiveTypes.string(value.booleanValue());
                                break;
                            case START_ARRAY:
                                builder.content(array(ns, propertyName, json));
                                break;
                            default:
                                break;
                        }
                        if(text != null) {
                            // The "$t" property becomes character content, and every other scalar
                            // becomes an attribute. Numbers and booleans are turned into their
                            // string form first.
                            if("$t".equals(propertyName)) {
                                builder.content(text);
                            } else {
                                builder.attribute(propertyName, text);
                            }
                        }
                        break;
                    case END_OBJECT:
                        break SEARCH;
                    default:
                        throw JSONParser.error(event.toString(),"value","}");
                }
            }
            throw JSONParser.eof("}");
        }
        return builder.end();
    }

    private static class ElementBuilder implements Namespaces.Handler {

        /**
         * The builder registers itself as the namespace handler before it resolves its name and
         * enters a scope. That way, any prefix callbacks made during those calls land in this
         * builder's before and after lists.
         */
        ElementBuilder(final Namespaces ns, final String name) {
            this.ns = ns;
            this.ns.handler(this);
            this.attrs = X3PBuilder.attributes();
            this.name = name(name);
            this.ns.enter();
        }

        public void end(final String prefix) {
            after.add(Event.endPrefixMapping(prefix));
        }

        public void start(final String prefix,
                          final String uri) {
            before.add(Event.startPrefixMapping(prefix, uri));
        }

        void attribute(String name,
                       String value) {
            attrs.attribute(name(name), value);
        }

        void content(Iterator<Event> content) {
            this.content.add(content);
        }

        /**
         * Text is accepted only while no content has been added yet. So {"$t":"x","b":{}} works.
         * But {"b":{},"$t":"x"} fails, and so does a second "$t" property, because content already
         * holds an entry.
         */
        void content(String text) {
            if(!content.isEmpty()) {
                throw JSONParser.error("child elements","$t");
            }
            content.add(Iterators.iterator(Event.characters(text.toCharArray(), 0, text.length())));
        }

        /**
         * Call this once, after all attributes and content have been added. Because the namespace
         * scope is left after the end tag is queued, events come out in this order: prefix starts,
         * start tag, content, end tag, then prefix ends.
         */
        Iterator<Event> end() {
            before.add(Event.startElement(name, attrs.build()));
            after.add(Event.endElement(name));
            ns.exit();
            return Iterators.sequence(Iterators.iterator(before.iterator(),
                                                         Iterators.sequence(content.iterator()),
                                                         after.iterator()));
        }

        /**
         * A name is split on "$". "atom$link" becomes local part "link" with prefix "atom",
         * resolved through ns. A name without "$" uses the default namespace. Only the first two
         * segments are used, so "a$b$c" gives local part "b".
         */
        private QName name(String name) {
            String[] segments = name.split("\\$");
            if(segments.length == 1) {
                return new QName(ns.namespace(""), name);
            }
            return new QName(ns.namespace(segments[0]), segments[1], segments[0]);
        }

        private final List<Event> after = new ArrayList<Event>();
        private final X3PBuilder.AttributeBuilder attrs;
        private final List<Event> before = new ArrayList<Event>();
        private final List<Iterator<Event>> content = new ArrayList<Iterator<Event>>();
        private final QName name;
        private final Namespaces ns;
    }
}
