/*
 * Wraps query result rows so that any column whose name starts with "$" and whose value is
 * primitive is returned as a one-column row named "$ref". That column holds the value as a URI
 * resolved against a document base. Columns holding an Iterator are wrapped recursively by the
 * same HyperLinks instance, so nested rows share the base. The static hyperlink methods build one
 * instance per base and return wrappers that compute values on every get, not ahead of time.
 */
package oracle.dbtools.rt.json.query;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRowIterator;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.util.TransformIterator;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rt.web.WebException;

/**
 * Applies JSON hyperlink conventions to a sequence of query result rows.
 */
public class HyperLinks implements Transform<ResultRow, ResultRow> {

    /**
     * Parsed once by the constructor. Every link in the rows, including nested ones, resolves
     * against it.
     */
    private final URI docBase;

    private HyperLinks(String docBase) {
        this.docBase = URIs.create(docBase);
    }

    @Override
    public ResultRow apply(ResultRow x) {
        // Wrapping is lazy: no links are built until get is called on the returned row.
        return new HyperLinkedRow(this, x);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("HyperLinks [docBase=");
        builder.append(docBase);
        builder.append("]");
        return builder.toString();
    }

    private ResultRowIterator hyperlink(Iterator<ResultRow> rows) {
        // Shared by the public static entry point and by nested(), so nested iterators get the
        // same transform.
        return new HyperLinkedRows(this, rows);
    }

    public static ResultRowIterator hyperlink(String documentBase, Iterator<ResultRow> rows) {
        HyperLinks hyperlinks = new HyperLinks(documentBase);
        return hyperlinks.hyperlink(rows);
    }

    public static ResultRow hyperlink(String documentBase, ResultRow row) {
        HyperLinks hyperlinks = new HyperLinks(documentBase);
        return hyperlinks.apply(row);
    }

    private static final class HyperLinkedRow extends ResultRows.Base implements ResultRow {

        private final HyperLinks hyperlinks;
        private final ResultRow target;

        private HyperLinkedRow(HyperLinks hyperlinks, ResultRow target) {
            this.target = target;
            this.hyperlinks = hyperlinks;
        }

        @Override
        public Object get(int index) {
            Object value = null;
            // The link test comes before the nested test. Each call re-reads the underlying value
            // and rebuilds the result, with no caching.
            if (isHyperLink(index)) {
                value = hyperlink(index);
            } else if (isNested(index)) {
                value = nested(index);
            } else {
                value = target.get(index);
            }
            return value;
        }

        @Override
        public String name(int index) {
            if (isHyperLink(index)) {
                // Drops only the first character, e.g. "$self" becomes "self" and "$$x" becomes
                // "$x".
                return target.name(index).substring(1);
            } else {
                return target.name(index);
            }
        }

        @Override
        public int size() {
            // Wrapping never adds or removes columns.
            return target.size();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("HyperLinkedRow [docBase=");
            builder.append(hyperlinks.docBase);
            builder.append(", ");
            builder.append(super.toString());
            builder.append("]");
            return builder.toString();
        }

        private URI encode(String text) {
            try {
                /*
                 * Test that the input is already URI encoded (happy path)
                 */
                return new URI(text);
            } catch (URISyntaxException e) {
                try {
                    /*
                     * OK, try again, with the input encoded
                     */
                    return new URI(URLEncoding.encodePath(text));
                } catch (URISyntaxException e2) {
                    /*
                     * This _should_ never throw, as the string has been encoded to be
                     * RFC 2396 compliant.
                     */
                    throw WebException.internalError(e2);
                }
            }
        }

        private ResultRow hyperlink(int index) {
            String text = PrimitiveTypes.string(target.get(index));
            URI path = encode(text);
            try {
                // Relative paths are resolved against the document base. toASCIIString then
                // percent-encodes any non-ASCII characters in the result.
                URI absoluteUri = URIs.resolve(hyperlinks.docBase, path);
                return ResultRows.row(ResultRows.column(HYPERLINK_PROPERTY, absoluteUri.toASCIIString()));
            } catch (URIs.IllegalURIException e) {
                // A resolution failure becomes a server error whose reason names the original "$"
                // column.
                throw WebException.internalError(e, Reason.reason(target.name(index), e.getTranslatableMessage()));
            }
        }

        private boolean isHyperLink(int index) {
            String name = target.name(index);
            Object value = target.get(index);
            // Both conditions are required, so a "$" column whose value is not primitive is left
            // to the nested or plain branches.
            return name.startsWith(HYPERLINK_PREFIX) && PrimitiveTypes.isPrimitive(value);
        }

        private boolean isNested(int index) {
            Object value = target.get(index);
            // Any Iterator value counts as nested rows and is adapted to a ResultRowIterator in
            // nested().
            return value instanceof Iterator<?>;
        }

        private Iterator<ResultRow> nested(int index) {
            Object value = target.get(index);
            ResultRowIterator rows = ResultRows.adapt(value);
            return hyperlinks.hyperlink(rows);
        }
    }

    private static final class HyperLinkedRows extends TransformIterator<ResultRow, ResultRow> implements ResultRowIterator {

        HyperLinkedRows(HyperLinks hyperlinks, Iterator<ResultRow> items) {
            // TransformIterator calls HyperLinks.apply on each row as it is iterated, so rows are
            // wrapped one at a time.
            super(items, hyperlinks);
        }
    }

    /*
     * HyperLink Conventions
     * =====================
     */

    /**
     * A property whose name starts with this prefix holds a hyperlink, rendered as an object
     * with a HYPERLINK_PROPERTY member.
     */
    private static final String HYPERLINK_PREFIX = "$";

    /**
     * Name of the property that holds the resolved hyperlink to a resource.
     */
    private static final String HYPERLINK_PROPERTY = "$ref";

}
