/*
 * Supplies XPath namespace contexts. namespaceContext returns an anonymous context holding one
 * prefix-to-URI binding; any other lookup gets the no-namespace URI or no prefix.
 */
package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Namespace contexts for XPath expressions.
 */
public abstract class NSContext {

    private NSContext() {
    }

    /**
     * A context binding one prefix to one namespace URI.
     */
    public static NamespaceContext namespaceContext(final String prefix, final String namespaceURI) {
        return new NamespaceContext() {
            @Override
            public String getNamespaceURI(String p) {
                // Any other prefix, null included, maps to the empty no-namespace URI rather than
                // to null.
                return prefix.equals(p) ? namespaceURI : XMLConstants.NULL_NS_URI;
            }

            @Override
            public String getPrefix(String uri) {
                return namespaceURI.equals(uri) ? prefix : null;
            }

            @Override
            public Iterator<String> getPrefixes(String uri) {
                return namespaceURI.equals(uri) ? Collections.singletonList(prefix).iterator()
                        : Collections.<String>emptyIterator();
            }
        };
    }
}
