package oracle.dbtools.injector.impl;

/**
 * A graph vertex or edge wrapper; equality and hashing must be value-based so that nodes can be
 * compared across traversals.
 */
interface Node<T> {
    /**
     * Returns this node's value.
     * @return A value. 
     */
    T value();
    
    /**
     * Determines whether this node is semantically equivalent to the provided object.
     * @param object Another object - may be same instance.
     * @return True if this node is same node or semantically equivalent to `object`.
     */
    @Override boolean equals(Object object);
    
    /**
     * Returns a hash code for this node. This should be a consistent value.
     * @return A hash code.
     */
    @Override int hashCode();
}
