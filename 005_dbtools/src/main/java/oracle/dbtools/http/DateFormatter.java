/*
 * Formats the moment exactly one day after the injected clock's current instant as an HTTP date
 * string in UTC.
 */
package oracle.dbtools.http;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.inject.Inject;

import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class DateFormatter {
	/**
	 * Locale.US keeps day and month names in English whatever the default locale, and the O offset
	 * prints as GMT for the zero UTC offset.
	 */
	private static final DateTimeFormatter RFC_7231_FORMAT = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss O", Locale.US);
	private final TimingClock clock;
	
	@Inject
	public DateFormatter(final TimingClock clock) {
		this.clock = clock;
	}
	
	public String getTomorrow() {
		final ZonedDateTime now = clock.instant().atZone(ZoneOffset.UTC);
		final ZonedDateTime tomorrow = now.plusDays(1);
		
		return RFC_7231_FORMAT.format(tomorrow);
	}

}
