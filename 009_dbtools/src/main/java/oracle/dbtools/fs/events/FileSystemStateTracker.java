/*
 * Records create, delete and modify entries as plain path strings in a change set, and turns them
 * into events only when the set is committed against a FileSystemImpl, which resolves each string
 * to a Path. Entries are delivered in the order they were added. When an event's modifiesParent
 * result is non-null, that parent event goes to the listener just before the event itself. With a
 * null listener, commit only logs.
 */
package oracle.dbtools.fs.events;

import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.fs.FileSystemImpl;
import oracle.dbtools.plugin.api.logging.Log;

public class FileSystemStateTracker {

    private final FileSystemEventListener eventListener;
    private final Log log;

    public FileSystemStateTracker(Log log, FileSystemEventListener listener) {
        this.log = log;
        this.eventListener = listener;
    }

    public ChangeSet startChangeSet() {
        return new ChangeSet();
    }

    private void notify(FileSystemImpl fs, Iterable<ChangeEvent> events) {
        if (eventListener != null) {
            for (ChangeEvent event : events) {
                FileSystemEvent fileSystemEvent = event.asFileSystemEvent(fs);
                // Entries whose kind maps to no event are skipped rather than passed on as null.
                if (fileSystemEvent != null) {
                    FileSystemEvent parentModified = fileSystemEvent.modifiesParent();
                    if (parentModified != null) {
                        eventListener.onMutation(parentModified);
                    }
                    eventListener.onMutation(fileSystemEvent);
                }
            }
        }
    }

    /**
     * Being an inner class, each change set is bound to the tracker that started it, and commit
     * notifies that tracker's listener. Nothing empties the list, so committing the same set twice
     * delivers its events twice.
     */
    public class ChangeSet {

        /**
         * An ordered list that keeps duplicates: modify("a") called twice yields two modify
         * events.
         */
        private final List<ChangeEvent> events;

        public ChangeSet() {
            this.events = new ArrayList<ChangeEvent>();
        }

        /**
         * Returns the owning tracker so the caller can chain into starting another change set.
         */
        public FileSystemStateTracker commit(FileSystemImpl fs) {
            FileSystemStateTracker.this.notify(fs, events);
            log.fine("committed");
            return FileSystemStateTracker.this;
        }

        public ChangeSet create(String path) {
            events.add(new ChangeEvent(StandardWatchEventKinds.ENTRY_CREATE, path));
            return this;
        }

        public ChangeSet delete(String path) {
            events.add(new ChangeEvent(StandardWatchEventKinds.ENTRY_DELETE, path));
            return this;
        }

        public boolean isEmpty() {
            return events.isEmpty();
        }

        public ChangeSet modify(String path) {
            events.add(new ChangeEvent(StandardWatchEventKinds.ENTRY_MODIFY, path));
            return this;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("ChangeSet [events=");
            builder.append(events);
            builder.append("]");
            return builder.toString();
        }
    }

    private static class ChangeEvent {

        private final WatchEvent.Kind<Path> kind;
        private final String path;

        ChangeEvent(WatchEvent.Kind<Path> kind, String path) {
            this.kind = kind;
            this.path = path;
        }

        public FileSystemEvent asFileSystemEvent(FileSystemImpl fs) {
            // The string is resolved only now, by the file system passed to commit, so the path's
            // meaning depends on that file system rather than on when the entry was recorded.
            Path path = fs.getPath(this.path);
            FileSystemEvent event;
            // Identity comparison works because kinds are only ever set from the
            // StandardWatchEventKinds constants.
            if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                event = new CreateFileSystemEvent(path);
            } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                event = new DeleteFileSystemEvent(path);
            } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                event = new ModifyFileSystemEvent(path);
            } else {
                event = null;
            }
            return event;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("FileSystemEvent [kind=");
            builder.append(kind);
            builder.append(", path=");
            builder.append(path);
            builder.append("]");
            return builder.toString();
        }
    }
}
