package oracle.dbtools.common.x3p;

import oracle.dbtools.common.util.Selector;

/**
 * Something that picks out elements of a document ({@link X3PPath}) or is one ({@link X3PElement});
 * each tells whether another matches it.
 */
public interface X3PSelector extends Selector<X3PSelector> {

}
