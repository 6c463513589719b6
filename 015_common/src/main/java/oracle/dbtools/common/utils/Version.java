package oracle.dbtools.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dotted version number such as {@code 19.3.0}, read from the first such number in a text (for
 * example a database product version). Versions compare number by number; missing numbers count
 * as zero, so {@code 12} equals {@code 12.0.0}.
 */
public final class Version implements Comparable<Version> {

	public Version(final String text) {
		this.text = text;
		final List<Integer> numbers = new ArrayList<Integer>();
		// Only the first dotted number counts: in "Release 19.3.0 and 12" it is 19.3.0. Text
		// without digits gives no numbers, which compares as zero.
		final Matcher m = NUMBER.matcher(text == null ? "" : text);
		if (m.find()) {
			for (final String part : m.group().split("\\.")) {
				// A part too large for an int throws NumberFormatException.
				numbers.add(Integer.valueOf(part));
			}
		}
		this.numbers = numbers;
	}

	@Override
	public int compareTo(final Version o) {
		final int n = Math.max(numbers.size(), o.numbers.size());
		for (int i = 0; i < n; ++i) {
			final int c = Integer.compare(number(i), o.number(i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof Version && compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Trailing zeros are dropped so that equal versions such as 12 and 12.0.0 have the same
		// hash.
		int last = numbers.size();
		while (last > 0 && numbers.get(last - 1) == 0) {
			--last;
		}
		return numbers.subList(0, last).hashCode();
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * The numbers alone, joined by dots, e.g. {@code 19.3.0}.
	 */
	public String toCanonicalString() {
		final StringBuilder b = new StringBuilder();
		for (final Integer n : numbers) {
			if (b.length() > 0) {
				b.append('.');
			}
			b.append(n);
		}
		return b.toString();
	}

	private int number(final int i) {
		return i < numbers.size() ? numbers.get(i) : 0;
	}

	private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)*");

	private final String text;
	private final List<Integer> numbers;
}
