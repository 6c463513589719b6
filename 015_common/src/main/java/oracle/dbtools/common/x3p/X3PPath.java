package oracle.dbtools.common.x3p;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

/**
 * The names of the elements from the document root down to an element, such as
 * {@code /module/template/handler}. As a selector it matches that element.
 */
public final class X3PPath implements X3PSelector {

    public X3PPath(final List<QName> names) {
        // Copied, so later changes to the caller's list, such as the reader's live path, do not
        // change this path.
        this.names = Collections.unmodifiableList(new ArrayList<>(names));
    }

    public static X3PPath path(final QName... names) {
        return new X3PPath(Arrays.asList(names));
    }

    /**
     * The path below {@code parent} by the given names.
     */
    public static X3PPath path(final X3PPath parent, final QName... names) {
        final List<QName> all = new ArrayList<>(parent.names);
        all.addAll(Arrays.asList(names));
        return new X3PPath(all);
    }

    public static QName qName(final String namespace, final String localName) {
        // A null namespace means no namespace.
        return new QName(namespace == null ? XMLConstants.NULL_NS_URI : namespace, localName);
    }

    /**
     * The path of the child element of that local name, in the namespace of this path's last
     * element.
     */
    public X3PPath child(final String localName) {
        // The child takes the namespace of the last element, or no namespace at the root path. For
        // example, child("b") of /{urn:x}a is /{urn:x}a/{urn:x}b.
        final String namespace = names.isEmpty() ? XMLConstants.NULL_NS_URI : names.get(names.size() - 1).getNamespaceURI();
        return path(this, qName(namespace, localName));
    }

    /**
     * True for an element at this path, or this same path.
     */
    @Override
    public Boolean apply(final X3PSelector x) {
        if (x instanceof X3PElement) {
            return equals(((X3PElement) x).getPath());
        }
        return equals(x);
    }

    public boolean isEmpty() {
        return names.isEmpty();
    }

    public List<QName> names() {
        return names;
    }

    /**
     * @return true when {@code other} is this path or a path below it
     */
    public boolean within(final X3PPath other) {
        // A prefix test on names: /a.within(/a/b) is true, /a/b.within(/a) is false, and the empty
        // path holds every path.
        return other != null && other.names.size() >= names.size()
                && other.names.subList(0, names.size()).equals(names);
    }

    @Override
    public boolean equals(final Object obj) {
        // QName equality ignores prefixes, so paths that use different prefixes for the same
        // namespace are equal.
        return obj instanceof X3PPath && names.equals(((X3PPath) obj).names);
    }

    @Override
    public int hashCode() {
        return names.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        for (final QName name : names) {
            b.append('/');
            // Prefixes are printed, not namespaces, so two equal paths can print differently.
            if (name.getPrefix() != null && !name.getPrefix().isEmpty()) {
                b.append(name.getPrefix()).append(':');
            }
            b.append(name.getLocalPart());
        }
        // The empty path prints as "/".
        return b.length() == 0 ? "/" : b.toString();
    }

    private final List<QName> names;
}
