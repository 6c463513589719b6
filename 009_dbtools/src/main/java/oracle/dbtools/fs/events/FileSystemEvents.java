/*
 * Builds a deque of create, delete and modify events whose string paths are resolved against an
 * absolute base directory. Start with within, chain event calls, call within again to switch the
 * base for later calls, then call build.
 */
package oracle.dbtools.fs.events;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;

public final class FileSystemEvents {

    private FileSystemEvents() {
    }

    public static Builder within(Path basePath) {
        return new Builder(basePath);
    }

    public static class Builder {

        private Path basePath;
        /**
         * Because push adds at the head, the newest event comes first. For example, create("a")
         * then delete("b") iterates as delete b, then create a.
         */
        private final Deque<FileSystemEvent> events;

        Builder(Path path) {
            this.events = new ArrayDeque<>();
            within(path);
        }

        public Deque<FileSystemEvent> build() {
            // Returns a copy, so further builder calls do not change a deque already handed out.
            return new ArrayDeque<>(events);
        }

        public Builder create(String path) {
            Path resolvedPath = basePath.resolve(path);
            return push(new CreateFileSystemEvent(resolvedPath));
        }

        public Builder delete(String path) {
            Path resolvedPath = basePath.resolve(path);
            return push(new DeleteFileSystemEvent(resolvedPath));
        }

        public Builder modify(String path) {
            Path resolvedPath = basePath.resolve(path);
            return push(new ModifyFileSystemEvent(resolvedPath));
        }

        public Builder within(Path basePath) {
            // The base is made absolute when set, so every event resolved afterwards carries an
            // absolute path. Events already pushed keep their old base.
            this.basePath = basePath.toAbsolutePath();
            return this;
        }

        Builder push(FileSystemEvent event) {
            events.push(event);
            return this;
        }
    }
}
