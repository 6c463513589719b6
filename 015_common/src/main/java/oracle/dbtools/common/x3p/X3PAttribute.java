/*
 * A named attribute value with value equality: two attributes are equal when both their qualified
 * names and their values match, with a null value allowed and compared as such.
 */
package oracle.dbtools.common.x3p;

import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * An attribute of an element: its name and value.
 */
public final class X3PAttribute {

    public X3PAttribute(final QName name, final String value) {
        // The name must not be null because equals calls into it; the value may be null.
        this.name = Objects.requireNonNull(name);
        this.value = value;
    }

    public QName getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof X3PAttribute && name.equals(((X3PAttribute) obj).name)
                && Objects.equals(value, ((X3PAttribute) obj).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }

    private final QName name;
    private final String value;
}
