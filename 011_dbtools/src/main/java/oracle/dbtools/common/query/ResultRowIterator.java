/*
 * Combines row iteration, the beforeNext state check and closing into one type.
 */
package oracle.dbtools.common.query;

import java.io.Closeable;
import java.util.Iterator;

import oracle.dbtools.common.util.IteratorState;

public interface ResultRowIterator extends Iterator<ResultRow>, IteratorState, Closeable {
}
