/*
 * Callback that receives each file system event a tracker delivers.
 */
package oracle.dbtools.fs.events;

public interface FileSystemEventListener {

    void onMutation(FileSystemEvent event);
}
