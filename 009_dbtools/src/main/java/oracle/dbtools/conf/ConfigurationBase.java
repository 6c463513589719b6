/*
 * Gives configurations value-based identity. equals and hashCode both go through plainText, which
 * maps each property name to its value with password values decoded, so configurations of
 * different classes compare equal when their decoded properties match. Subclasses supply get and
 * propertyNames, and the default-value lookup, getPassword and toString build on these two.
 */
package oracle.dbtools.conf;

import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Configuration base class.<br>
 * <br>
 * Provides implementations for object identity methods.
 */
public abstract class ConfigurationBase implements Configuration {

	@Override
	public boolean equals(final Object obj) {

		final Configuration self = this;
		return equals(self, obj);
	}

	@Override
	public final String get(final String name, final String defaultValue) {

		// Only a null lookup falls back to defaultValue; a present value of any content is
		// returned unchanged.
		final String value = get(name);
		if (value == null) {

			return defaultValue;
		}

		return value;
	}

	@Override
	public String getPassword(final String name) {

		// A leading '@' means the stored value is encoded, and Passwords.comingIn decodes it. The
		// '!' check below then runs on that result. A missing property returns null without any
		// checks.
		String value = get(name);
		if (value != null) {

			if (value.startsWith("@")) {

				/* remove user marker character */
				value = value.substring(1);

				/* decode value */
				value = Passwords.comingIn(value);
			}

			if (value.startsWith("!")) {

				/* marked for obfuscation but still plain text, remove marker character */
				FallbackLog.log().warning("Password marked for obfuscation: " + name
						+ ", is not obfuscated, perhaps disk is read-only");
				value = value.substring(1);
			}
		}

		return value;
	}

	@Override
	public int hashCode() {

		final ConfigurationBase self = this;
		return hashCode(self);
	}

	@Override
	public final String toString() {

		final StringBuilder b = new StringBuilder();
		b.append("{");

		// Values are printed exactly as get returns them, not decoded, in propertyNames order, for
		// example {a=1, b=2}; an empty configuration prints {}.
		for (final Iterator<String> iter = propertyNames().iterator(); iter.hasNext();) {

			final String name = iter.next();
			final String value = get(name);

			b.append(name);
			b.append("=");
			b.append(value);

			if (iter.hasNext()) {

				b.append(", ");
			}
		}

		b.append("}");

		return b.toString();
	}

	public static boolean equals(final Configuration conf, final Object obj) {

		if (conf == obj) {

			return true;
		}

		if (obj == null) {

			return false;
		}

		if (!(obj instanceof Configuration)) {

			return false;
		}

		final Configuration other = (Configuration) obj;

		// Comparing decoded maps means an encoded and a plain form of the same password count as
		// equal.
		final Map<String, String> thisProperties = plainText(conf);
		final Map<String, String> otherProperties = plainText(other);

		return thisProperties.equals(otherProperties);
	}

	public static int hashCode(final Configuration conf) {

		// Uses the same map as equals, so equal configurations get equal hash codes.
		final Map<String, String> props = plainText(conf);
		return props.hashCode();
	}

	/* package */ static Map<String, String> plainText(final Configuration input) {

		final CredentialConfiguration secrets = (input instanceof CredentialConfiguration //
				? (CredentialConfiguration) input //
				: null);

		final Maps.Builder<String, String> plainText = Maps.builder();
		for (final String key : input.propertyNames()) {

			final String value;
			// Keys that the credential configuration marks as secret take precedence over the
			// name-suffix rule.
			if ((secrets != null) && secrets.isSecret(key)) {

				value = secrets.getPassword(key);

			} else if (isPassword(key)) {
				value = input.getPassword(key);

			} else {
				value = input.get(key);
			}

			plainText.add(key, value);
		}

		return plainText.build();
	}

	/* package */ static boolean isPassword(final String name) {

		// For example, 'db.password' matches, while a bare 'password' does not, because it lacks
		// the leading dot.
		return name.endsWith(".password");
	}
}
