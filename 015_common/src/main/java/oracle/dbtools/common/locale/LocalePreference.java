package oracle.dbtools.common.locale;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;

/**
 * An ordered list of preferred locales that can also pick the best localized folder.
 */
public interface LocalePreference extends oracle.dbtools.plugin.api.i18n.LocalePreference {

	/**
	 * The preference of the JVM's default locale.
	 */
	LocalePreference DEFAULT = new LocalePreferenceImpl(Arrays.asList(Locale.getDefault()));

	/**
	 * The sub folder of {@code root} (e.g. {@code fr/} or {@code zh_CN/}) best matching this
	 * preference, falling back to English and then to {@code root} itself.
	 */
	URI choose(URI root);
}
