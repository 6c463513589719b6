package oracle.dbtools.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Renders stack traces as text.
 */
public final class Throwables {

	private Throwables() {
	}

	public static String stackTrace(final Throwable t) {
		final StringBuilder b = new StringBuilder();
		stackTrace(b, t);
		return b.toString();
	}

	public static void stackTrace(final StringBuilder b, final Throwable t) {
		final StringWriter w = new StringWriter();
		try (PrintWriter p = new PrintWriter(w)) {
			t.printStackTrace(p);
		}
		b.append(w);
	}
}
