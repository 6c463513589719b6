package oracle.dbtools.plugin.api.conf;

import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * A length of time: an amount and its unit. The text form is the amount followed by a unit
 * suffix: {@code ms}, {@code s}, {@code m}, {@code h} or {@code d}, e.g. {@code 10m}; an amount
 * without a suffix is in milliseconds.
 */
public final class TimeDuration implements Comparable<TimeDuration> {

	/**
	 * Neither value is checked; an amount of zero or less gives a duration that is not enabled().
	 */
	public TimeDuration(long duration, TimeUnit unit) {
		this.duration = duration;
		this.unit = unit;
	}

	/**
	 * Parses the text form, e.g. {@code 15m} or {@code 100ms}.
	 *
	 * @throws IllegalArgumentException if the text is not a duration
	 */
	public static TimeDuration parse(CharSequence text) {
		final String s = text.toString().trim().toLowerCase(Locale.ROOT);
		int end = 0;
		// Only digits count as the amount, so a sign or decimal point stays in the suffix and is
		// rejected, e.g. "-5m" or "1.5h".
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}
		// Trimming lets a space stand between amount and unit, e.g. "10 m" is ten minutes.
		final String suffix = s.substring(end).trim();
		final TimeUnit unit;
		switch (suffix) {
		case "":
		case "ms":
			unit = TimeUnit.MILLISECONDS;
			break;
		case "s":
			unit = TimeUnit.SECONDS;
			break;
		case "m":
			unit = TimeUnit.MINUTES;
			break;
		case "h":
			unit = TimeUnit.HOURS;
			break;
		case "d":
			unit = TimeUnit.DAYS;
			break;
		default:
			throw new IllegalArgumentException("Not a time duration: " + text);
		}
		// A suffix with no amount ("m", or empty text) and an amount beyond the long range both
		// fail here.
		try {
			return new TimeDuration(Long.parseLong(s.substring(0, end)), unit);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a time duration: " + text, e);
		}
	}

	/** The amount, in {@link #unit()}. */
	public long duration() {
		return duration;
	}

	public TimeUnit unit() {
		return unit;
	}

	/** The amount converted to the given unit, truncated. */
	public long convertTo(TimeUnit target) {
		// TimeUnit.convert truncates toward zero and saturates at Long.MAX_VALUE or
		// Long.MIN_VALUE, e.g. 90s in MINUTES gives 1.
		return target.convert(duration, unit);
	}

	public long toMillis() {
		return convertTo(TimeUnit.MILLISECONDS);
	}

	/** Whether the duration is longer than zero. */
	public boolean enabled() {
		return duration > 0;
	}

	/** Whether this long has passed from {@code start} until {@code now}. */
	public boolean exceeded(Instant start, Instant now) {
		// Reaching exactly start plus the duration already counts as exceeded, so a zero duration
		// is exceeded at once.
		return !now.isBefore(start.plusMillis(toMillis()));
	}

	@Override
	public int compareTo(TimeDuration o) {
		// Compared in milliseconds, so 60s equals 1m, and units finer than a millisecond truncate.
		return Long.compare(toMillis(), o.toMillis());
	}

	@Override
	public boolean equals(Object obj) {
		// Equal when the milliseconds match, whatever the unit: 60s equals 1m. equals and hashCode
		// must agree on this.
		return obj instanceof TimeDuration && toMillis() == ((TimeDuration) obj).toMillis();
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(toMillis());
	}

	@Override
	public String toString() {
		switch (unit) {
		case SECONDS:
			return duration + "s";
		case MINUTES:
			return duration + "m";
		case HOURS:
			return duration + "h";
		case DAYS:
			return duration + "d";
		default:
			// Milliseconds and finer units print as whole milliseconds, so a sub-millisecond part
			// is lost.
			return toMillis() + "ms";
		}
	}

	private final long duration;
	private final TimeUnit unit;
}
