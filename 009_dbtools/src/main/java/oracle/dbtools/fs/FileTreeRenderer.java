package oracle.dbtools.fs;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes a directory and everything below it as an indented list, one entry a line; directory
 * names end with "/".
 */
public class FileTreeRenderer {

	public FileTreeRenderer(final Appendable out) {
		this.out = out;
	}

	public void render(final Path root) throws IOException {
		out.append(root.toString()).append('\n');
		// Children sit two spaces deeper than their parent; the root line itself has no indent.
		children(root, "  ");
	}

	private void children(final Path dir, final String indent) throws IOException {
		try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
			// Entries come in the order the directory stream yields them, which need not be
			// sorted.
			for (final Path child : children) {
				final boolean isDirectory = Files.isDirectory(child);
				out.append(indent).append(child.getFileName().toString()).append(isDirectory ? "/" : "").append('\n');
				if (isDirectory)
					children(child, indent + "  ");
			}
		}
	}

	private final Appendable out;
}
