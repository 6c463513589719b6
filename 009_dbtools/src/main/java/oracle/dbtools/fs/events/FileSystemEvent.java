package oracle.dbtools.fs.events;

import java.nio.file.Path;
import java.nio.file.WatchEvent;

/**
 * A change to one path, in the form of a watch event that counts once.
 */
public abstract class FileSystemEvent implements WatchEvent<Path> {

	FileSystemEvent(final WatchEvent.Kind<Path> kind, final Path path) {
		this.kind = kind;
		this.path = path;
	}

	@Override
	public Path context() {
		return path;
	}

	@Override
	public int count() {
		// Each event stands for exactly one change; repeats are never folded into a higher count.
		return 1;
	}

	@Override
	public WatchEvent.Kind<Path> kind() {
		return kind;
	}

	/**
	 * Creating or deleting an entry modifies its parent directory; null for a modification, or
	 * when there is no parent.
	 */
	public FileSystemEvent modifiesParent() {
		final Path parent = path.getParent();
		// A modification has no parent event, so following parent events stops after one step
		// upward.
		if (parent == null || this instanceof ModifyFileSystemEvent)
			return null;
		return new ModifyFileSystemEvent(parent);
	}

	@Override
	public String toString() {
		return kind.name() + " " + path;
	}

	private final WatchEvent.Kind<Path> kind;
	private final Path path;
}
