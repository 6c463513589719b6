package oracle.dbtools.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads lines, skipping blank lines and comment lines (whose first non blank character is
 * {@code #}).
 */
public class CommentedLineReader {

	public CommentedLineReader(final Reader reader) {
		// A reader that is already buffered is used as given rather than buffered twice.
		this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
	}

	/**
	 * The next line that is not blank or a comment, {@code null} at the end.
	 */
	public String readLine() throws IOException {
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			final String trimmed = line.trim();
			if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
				// The line is returned untrimmed; only the test uses the trimmed form.
				return line;
			}
		}
		return null;
	}

	private final BufferedReader reader;
}
