package oracle.dbtools.common.x3p;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * How an X3P event stream is written as XML.
 */
public final class X3PWriterOptions {

    /**
     * @param indent the spaces to indent each level by; negative for no indenting
     * @param emitDecl whether the XML declaration is written
     * @param cdata the elements whose text is written as CDATA sections
     */
    public X3PWriterOptions(final int indent, final boolean emitDecl, final X3PPath... cdata) {
        // Any negative indent turns indenting off. Zero still breaks lines but adds no spaces.
        this.indent = indent;
        this.emitDecl = emitDecl;
        // Duplicates collapse. Lookups go by path equality, which ignores prefixes.
        this.cdata = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(cdata)));
    }

    public boolean emitDecl() {
        return emitDecl;
    }

    public int indent() {
        return indent;
    }

    public boolean isCData(final X3PPath path) {
        return cdata.contains(path);
    }

    /** No indenting, with the declaration, no CDATA. */
    public static final X3PWriterOptions DEFAULT = new X3PWriterOptions(-1, true);

    private final Set<X3PPath> cdata;
    private final boolean emitDecl;
    private final int indent;
}
