/*
 * A value pairing an element's path with its attributes, usable as a selector that matches its
 * path or an identical element.
 */
package oracle.dbtools.common.x3p;

import java.util.Objects;

/**
 * An element being read: its path and attributes. As a selector it matches the paths it is at.
 */
public final class X3PElement implements X3PSelector {

    public X3PElement(final X3PPath path, final X3PAttributes attributes) {
        this.path = Objects.requireNonNull(path);
        // Null attributes are stored as the shared empty set, so an element made with null equals
        // one made with no attributes.
        this.attributes = attributes == null ? X3PAttributes.EMPTY : attributes;
    }

    public X3PAttributes getAttributes() {
        return attributes;
    }

    public X3PPath getPath() {
        return path;
    }

    @Override
    public Boolean apply(final X3PSelector x) {
        // Against a path only the path counts, e.g. this element at /a/b matches path /a/b
        // whatever its attributes; otherwise path and attributes must both be equal.
        return x instanceof X3PPath ? path.equals(x) : equals(x);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof X3PElement && path.equals(((X3PElement) obj).path)
                && attributes.equals(((X3PElement) obj).attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, attributes);
    }

    @Override
    public String toString() {
        return path + " " + attributes;
    }

    private final X3PAttributes attributes;
    private final X3PPath path;
}
