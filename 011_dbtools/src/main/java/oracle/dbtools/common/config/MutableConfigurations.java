/*
 * Extends Configurations with an update from another Configurations set, which can fail with
 * IOException.
 */
package oracle.dbtools.common.config;

import java.io.IOException;

public interface MutableConfigurations extends Configurations {

    void update(Configurations configurations) throws IOException;

}
