/* Stand-in for the maker's data modeler task status: what a long task reports its progress through and asks whether it was cancelled. */
package oracle.dbtools.crest.model;

/**
 * A task that reports how far it has come and can be cancelled from outside.
 */
public interface UpdatableStatus {

    boolean isCancelled();

    void updateStatus(String currentProcessing);

    void updateStatus(long processedObjects, long allObjects, String currentProcessing);
}
