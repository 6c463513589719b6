/*
 * An unmodifiable, ordered sequence of attributes that can be iterated, compared by content and
 * searched by local name.
 */
package oracle.dbtools.common.x3p;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The attributes of an element, in document order.
 */
public final class X3PAttributes implements Iterable<X3PAttribute> {

    X3PAttributes(final List<X3PAttribute> attributes) {
        this.attributes = Collections.unmodifiableList(attributes);
    }

    /**
     * @return the value of the attribute with that local name (in any namespace), or null
     */
    public String get(final String localName) {
        // Namespaces are ignored and the first match in document order wins, so with a:id before
        // b:id, get("id") returns the value of a:id.
        for (final X3PAttribute attribute : attributes) {
            if (attribute.getName().getLocalPart().equals(localName)) {
                return attribute.getValue();
            }
        }
        return null;
    }

    @Override
    public Iterator<X3PAttribute> iterator() {
        return attributes.iterator();
    }

    public boolean isEmpty() {
        return attributes.isEmpty();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof X3PAttributes && attributes.equals(((X3PAttributes) obj).attributes);
    }

    @Override
    public int hashCode() {
        return attributes.hashCode();
    }

    @Override
    public String toString() {
        return attributes.toString();
    }

    /**
     * Shared instance used in place of null attributes by the builder and by elements.
     */
    static final X3PAttributes EMPTY = new X3PAttributes(Collections.emptyList());

    private final List<X3PAttribute> attributes;
}
