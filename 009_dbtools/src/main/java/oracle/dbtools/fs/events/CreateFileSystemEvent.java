/*
 * Event for a created path, tagged with the standard ENTRY_CREATE kind and constructible only
 * within this package.
 */
package oracle.dbtools.fs.events;

import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;

public class CreateFileSystemEvent extends FileSystemEvent {

    CreateFileSystemEvent(Path path) {
        super(StandardWatchEventKinds.ENTRY_CREATE, path);
    }

}
