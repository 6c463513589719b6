package oracle.dbtools.common.util;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAmount;
import java.time.temporal.TemporalUnit;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An amount of time in a unit, written as a number and a unit suffix: {@code ms}, {@code s},
 * {@code m}, {@code h} or {@code d} (e.g. {@code 10m}). A number alone means seconds. It can be
 * added to a date or time.
 */
public final class TimeDuration implements Comparable<TimeDuration>, TemporalAmount {

	public TimeDuration(final long duration, final TimeUnit unit) {
		this.duration = duration;
		this.unit = unit;
	}

	public static TimeDuration parse(final String text) throws IllegalArgumentException {
		final Matcher m = SYNTAX.matcher(text == null ? "" : text.trim().toLowerCase(Locale.ROOT));
		if (!m.matches()) {
			throw new IllegalArgumentException("Invalid duration: " + text);
		}
		final long amount = Long.parseLong(m.group(1));
		final String suffix = m.group(2) == null ? "s" : m.group(2);
		final TimeUnit unit;
		switch (suffix) {
		case "ms":
			unit = TimeUnit.MILLISECONDS;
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
			unit = TimeUnit.SECONDS;
		}
		return new TimeDuration(amount, unit);
	}

	public long duration() {
		return duration;
	}

	public TimeUnit unit() {
		return unit;
	}

	public long toMillis() {
		return unit.toMillis(duration);
	}

	/**
	 * True when more than this duration has passed from {@code start} to {@code now}.
	 */
	public boolean exceeded(final Instant start, final Instant now) {
		return now.toEpochMilli() - start.toEpochMilli() > toMillis();
	}

	@Override
	public long get(final TemporalUnit temporalUnit) {
		return asDuration().get(temporalUnit);
	}

	@Override
	public List<TemporalUnit> getUnits() {
		return asDuration().getUnits();
	}

	@Override
	public Temporal addTo(final Temporal temporal) {
		return temporal.plus(duration, unit.toChronoUnit());
	}

	@Override
	public Temporal subtractFrom(final Temporal temporal) {
		return temporal.minus(duration, unit.toChronoUnit());
	}

	private Duration asDuration() {
		return Duration.of(duration, unit.toChronoUnit());
	}

	@Override
	public int compareTo(final TimeDuration o) {
		return Long.compare(toMillis(), o.toMillis());
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof TimeDuration && ((TimeDuration) obj).toMillis() == toMillis();
	}

	@Override
	public int hashCode() {
		return Long.hashCode(toMillis());
	}

	@Override
	public String toString() {
		switch (unit) {
		case DAYS:
			return duration + "d";
		case HOURS:
			return duration + "h";
		case MINUTES:
			return duration + "m";
		case SECONDS:
			return duration + "s";
		default:
			final long millis = toMillis();
			return millis % 1000 == 0 ? millis / 1000 + "s" : millis + "ms";
		}
	}

	private static final Pattern SYNTAX = Pattern.compile("(\\d+)\\s*(ms|s|m|h|d)?");

	private final long duration;
	private final TimeUnit unit;
}
