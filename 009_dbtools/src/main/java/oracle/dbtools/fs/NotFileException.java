package oracle.dbtools.fs;

import java.nio.file.FileSystemException;

/**
 * Raised when a file operation is attempted on a directory.
 */
public class NotFileException extends FileSystemException {

	public NotFileException(final String file) {
		// Only the file is given; the other file and the reason stay null.
		super(file);
	}

	private static final long serialVersionUID = 1L;
}
