/*
 * Event for a modified path, tagged with the standard ENTRY_MODIFY kind and constructible only
 * within this package.
 */
package oracle.dbtools.fs.events;

import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;

public class ModifyFileSystemEvent extends FileSystemEvent {

    ModifyFileSystemEvent(Path path) {
        super(StandardWatchEventKinds.ENTRY_MODIFY, path);
    }

}
