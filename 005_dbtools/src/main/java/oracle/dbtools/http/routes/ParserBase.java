/*
 * Shared base for the pattern tokenizers: it holds a pushback reader over the input, the last
 * token returned, and helpers that read a literal segment, a slash separator or end of input.
 * Subclasses implement next and record each token through previous, so the following call can
 * choose what is allowed. Bad input is reported through error as an IllegalStateException.
 */
package oracle.dbtools.http.routes;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

abstract class ParserBase {
	protected final PushbackReader r;
	private final String RESERVED_URI_CHARACTERS = ":/?#[]@!$&'()*+,;=";
	private PathToken previous;

	public ParserBase(final Reader r) {
		// Room for two characters; the parsers here unread at most one before reading again.
		this.r = new PushbackReader(r, 2);
	}

	/**
	 * A literal character must be printable and not a reserved URI character. Percent is not
	 * reserved, so an escape such as %20 stays as literal text.
	 */
	protected void addLiteral(final StringBuilder literal, final char ch) {
		if (isLegal(ch)) {
			literal.append(ch);
		} else {
			throw this.error("" + ch, "literal");
		}

	}

	/**
	 * Null at end of input tells the caller to stop; any other character is reported as
	 * unexpected.
	 */
	protected PathToken eos() throws IOException {
		int c = r.read();

		if (c == -1) {
			return null;
		} else {
			throw this.error("" + (char) c, "eos");
		}

	}

	/**
	 * Joins the expected alternatives with commas, so error("x", "/") gives "Expected one of:
	 * <</>> but got: <<x>>".
	 */
	protected RuntimeException error(final String actual, final String... expected) {
		final StringBuilder b = new StringBuilder("Expected one of: <<");

		for (int i = 0; i < expected.length; i++) {
			b.append(expected[i]);

			if (i < expected.length - 1) {
				b.append(",");
			}
		}

		b.append(">> but got: <<");
		b.append(actual);
		b.append(">>");

		return new IllegalStateException(b.toString());
	}

	/**
	 * Reads up to the next slash or end of input and unreads the slash. An empty segment, as after
	 * a trailing or doubled slash, returns null rather than an empty token, and this ends
	 * tokenizing.
	 */
	protected PathToken literal() throws IOException {
		boolean finished = false;
		StringBuilder literal = new StringBuilder();

		while (!finished) {
			final int c = r.read();

			if (c == -1) {
				finished = true;
				continue;
			}

			char ch = (char) c;

			if ('/' == ch) {
				finished = true;
				r.unread(c);
				continue;
			} else {
				this.addLiteral(literal, ch);
			}
		}

		final String text = literal.toString();

		if (text.isEmpty()) {
			return null;
		} else {
			return PathToken.literal(text);
		}
	}

	protected abstract PathToken next();

	protected PathToken previous() {
		return this.previous;
	}

	protected void previous(final PathToken token) {
		this.previous = token;
	}

	protected PathToken.Type previousType() {		
		return previous == null ? null : previous.type();	
	}

	/**
	 * Returns null at end of input, a separator for a slash, and an error for any other character.
	 */
	protected PathToken separator() throws IOException {
		int c = r.read();

		if (c == -1) {
			return null;
		} else {			
			final char ch = (char) c;

			if ('/' == ch) {
				return PathToken.separator();
			} else {
				throw this.error("" + ch, "/");
			}
		}
	}

	private boolean isLegal(final char ch) {
		return !isReserved(ch) && isPrintable(ch);
	}

	/**
	 * Rejects ISO control characters, characters with no Unicode block, and the Specials block.
	 */
	private boolean isPrintable(final char c) {
		final java.lang.Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		return (!Character.isISOControl(c)) && block != null && block != Character.UnicodeBlock.SPECIALS;
	}

	private boolean isReserved(final char ch) {
		return RESERVED_URI_CHARACTERS.indexOf(ch) != -1; // % is not treated as reserved
	}
}
