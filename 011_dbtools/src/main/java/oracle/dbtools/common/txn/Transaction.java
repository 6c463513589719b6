package oracle.dbtools.common.txn;

import java.io.Closeable;

/**
 * A closeable transaction scope that can be marked so that its
 * operations are only rolled-back.
 *
 */
public interface Transaction extends Closeable 
{
    /**
     * Informs the containing {@link Transaction} that all subsequent operations
     * executed by the containing {@link Transaction} should only be rolled-back. 
     * 
     */
    void rollbackOnly();
}
