/*
 * Event for a deleted path, tagged with the standard ENTRY_DELETE kind and constructible only
 * within this package.
 */
package oracle.dbtools.fs.events;

import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;

public class DeleteFileSystemEvent extends FileSystemEvent {

    DeleteFileSystemEvent(Path path) {
        super(StandardWatchEventKinds.ENTRY_DELETE, path);
    }

}
