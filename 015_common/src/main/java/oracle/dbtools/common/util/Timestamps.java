package oracle.dbtools.common.util;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Timestamps as ISO 8601 text in UTC, e.g. {@code 2020-01-31T13:45:00.120Z}.
 */
public final class Timestamps {

	private Timestamps() {
	}

	public static boolean isTimestamp(final CharSequence text) {
		if (text == null || text.length() < 10 || !Character.isDigit(text.charAt(0))) {
			return false;
		}
		try {
			valueOf(text);
			return true;
		} catch (final IllegalArgumentException e) {
			return false;
		}
	}

	public static String toString(final long millis) {
		return Instant.ofEpochMilli(millis).toString();
	}

	public static String toString(final Timestamp timestamp) {
		return timestamp == null ? null : timestamp.toInstant().toString();
	}

	/**
	 * The milliseconds since the epoch of an ISO 8601 date and time with an offset or {@code Z}.
	 */
	public static long valueOf(final CharSequence text) throws IllegalArgumentException {
		try {
			return OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli();
		} catch (final DateTimeParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
