/* Stand-in for the maker's connection pool labeling callback: a small working replacement. */
package oracle.ucp;

import java.util.Properties;

/**
 * Lets a pool reuse and reconfigure connections by label: {@link #cost} ranks how much work a
 * connection with {@code currentLabels} needs to serve {@code requestedLabels}, {@link #configure}
 * does that work.
 */
public interface ConnectionLabelingCallback {

    int cost(Properties requestedLabels, Properties currentLabels);

    boolean configure(Properties requestedLabels, Object connection);
}
