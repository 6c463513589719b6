/*
 * An IOException that keeps the rejected path and the FilePathSyntax error, and whose message
 * joins the two.
 */
package oracle.dbtools.common.util;

import java.io.IOException;

/**
 * A file path that {@link FilePathSyntax} rejects.
 */
public class FilePathSyntaxException extends IOException {

	public FilePathSyntaxException(final CharSequence path, final FilePathSyntax.SyntaxError error) {
		// The message is the error, a colon and the path, so a null path shows as null.
		super(error + ": " + path);
		this.path = path == null ? null : path.toString();
		this.error = error;
	}

	public String path() {
		return path;
	}

	public FilePathSyntax.SyntaxError error() {
		return error;
	}

	private final String path;
	private final FilePathSyntax.SyntaxError error;

	private static final long serialVersionUID = 4471683160117286934L;
}
