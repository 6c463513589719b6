package oracle.dbtools.common.xml;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * How XML is written: indenting, elements whose text is written as CDATA, and whether an XML
 * declaration is written.
 */
public final class XMLSerializerOptions {

    /**
     * Defaults: no indenting (-1), no CDATA elements, declaration written. build may be called
     * again and again.
     */
    public static final class Builder {

        private Builder() {
        }

        public XMLSerializerOptions build() {
            return new XMLSerializerOptions(indent, cdataElements, emitDecl);
        }

        /**
         * Write the text of the element as CDATA.
         */
        public Builder cdata(final QName element) {
            // The set keeps insertion order and ignores a name added twice.
            cdataElements.add(element);
            return this;
        }

        public Builder emitDecl(final boolean emitDecl) {
            this.emitDecl = emitDecl;
            return this;
        }

        /**
         * Indent by the given number of spaces; a negative number for no indenting.
         */
        public Builder indent(final int indent) {
            this.indent = indent;
            return this;
        }

        private final Set<QName> cdataElements = new LinkedHashSet<>();
        private boolean emitDecl = true;
        private int indent = -1;
    }

    private XMLSerializerOptions(final int indent, final Set<QName> cdataElements, final boolean emitDecl) {
        this.indent = indent;
        // Copied, so later changes through the builder never reach options already built. The copy
        // cannot be modified.
        this.cdataElements = Collections.unmodifiableSet(new LinkedHashSet<>(cdataElements));
        this.emitDecl = emitDecl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<QName> cdataElements() {
        return cdataElements;
    }

    public boolean emitDecl() {
        return emitDecl;
    }

    /**
     * @return the indent width; negative for no indenting
     */
    public int indent() {
        return indent;
    }

    private final Set<QName> cdataElements;
    private final boolean emitDecl;
    private final int indent;
}
