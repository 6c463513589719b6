/*
 * Holds an unmodifiable copy of the given locales in order. Iteration, equality, hashing and text
 * all come from that list. choose passes the root together with this preference to the provider's
 * shared best-match function.
 */
package oracle.dbtools.common.locale;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Pair;

/**
 * A fixed list of preferred locales.
 */
final class LocalePreferenceImpl implements LocalePreference {

	LocalePreferenceImpl(final Iterable<Locale> locales) {
		final List<Locale> list = new ArrayList<Locale>();
		// Copying means later changes to the source iterable leave this preference unchanged.
		Iterables.add(list, locales);
		this.locales = Collections.unmodifiableList(list);
	}

	@Override
	public URI choose(final URI root) {
		return LocalePreferencesProvider.BEST_MATCHES.apply(Pair.<URI, LocalePreference> pair(root, this));
	}

	@Override
	public Locale firstPreference() {
		// An empty list falls back to the JVM's current default locale, read on each call.
		return locales.isEmpty() ? Locale.getDefault() : locales.get(0);
	}

	@Override
	public Iterator<Locale> iterator() {
		return locales.iterator();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof LocalePreferenceImpl && ((LocalePreferenceImpl) obj).locales.equals(locales);
	}

	@Override
	public int hashCode() {
		return locales.hashCode();
	}

	@Override
	public String toString() {
		return locales.toString();
	}

	private final List<Locale> locales;
}
