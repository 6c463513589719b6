/*
 * Holds the parameters of a challenge in insertion order while it is being built, then freezes a
 * copy into an immutable challenge. builder() starts each challenge from a scheme and no
 * parameters. error(), realm() and the CharSequence parameter() all feed into the Translatable
 * parameter(). A built challenge can be reopened with modify(), which seeds a new builder with a
 * copy of its parameters. toString renders the challenge as the scheme followed by comma-separated
 * quoted parameters, translated for the given locales.
 */
package oracle.dbtools.auth.challenges;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * Challenges written as RFC 7235 says: the scheme followed by <code>name="value"</code> parameters.
 */
public class ChallengesProvider implements Challenges {

	@Override
	public AuthenticationChallenge.Builder builder(final String scheme) {
		// The empty map is only a seed: the builder's constructor copies it into its own
		// LinkedHashMap, so every builder has a private mutable map.
		return new ChallengeBuilder(scheme, Collections.<String, Translatable>emptyMap());
	}

	private static final class ChallengeBuilder implements AuthenticationChallenge.Builder {
		private final String scheme;
		private final Map<String, Translatable> parameters;

		ChallengeBuilder(final String scheme, final Map<String, Translatable> parameters) {
			this.scheme = scheme;
			// Copying here means a builder made by modify() can change its map without touching
			// the challenge it came from.
			this.parameters = new LinkedHashMap<String, Translatable>(parameters);
		}

		@Override
		public AuthenticationChallenge build() {
			// Challenge copies the map again, so calls on this builder after build() do not alter
			// challenges already built.
			return new Challenge(scheme, parameters);
		}

		@Override
		public AuthenticationChallenge.Builder error(final CharSequence errorCode, final Translatable description) {
			// Adds error and then error_description, in that order; calling it again replaces both
			// values but keeps their first positions.
			return parameter("error", errorCode).parameter("error_description", description);
		}

		@Override
		public AuthenticationChallenge.Builder parameter(final CharSequence name, final CharSequence value) {
			// The text is wrapped as not translatable, so it renders the same for every locale.
			return parameter(name, Translatables.notTranslatable(value.toString()));
		}

		@Override
		public AuthenticationChallenge.Builder parameter(final CharSequence name, final Translatable value) {
			// A name already present gets the new value but keeps its original position in the
			// rendered header.
			parameters.put(name.toString(), value);
			return this;
		}

		@Override
		public AuthenticationChallenge.Builder realm(final CharSequence realm) {
			return parameter("realm", realm);
		}
	}

	private static final class Challenge implements AuthenticationChallenge {
		private final String scheme;
		private final Map<String, Translatable> parameters;

		Challenge(final String scheme, final Map<String, Translatable> parameters) {
			this.scheme = scheme;
			this.parameters = Collections.unmodifiableMap(new LinkedHashMap<String, Translatable>(parameters));
		}

		@Override
		public Map<String, Translatable> parameters() {
			return parameters;
		}

		@Override
		public String scheme() {
			return scheme;
		}

		@Override
		public Builder modify() {
			return new ChallengeBuilder(scheme, parameters);
		}

		@Override
		public String toString(final Iterable<Locale> locales) {
			// For example, scheme Bearer with realm api and error invalid_token renders as Bearer
			// realm="api", error="invalid_token"; with no parameters only the scheme is written.
			final StringBuilder text = new StringBuilder(scheme);
			String separator = " ";
			for (Map.Entry<String, Translatable> parameter : parameters.entrySet()) {
				// Backslashes are doubled before quotes are escaped, so the backslash added in
				// front of a quote is not doubled again; for example a"b becomes a\"b.
				final String value = parameter.getValue().toString(locales).replace("\\", "\\\\").replace("\"", "\\\"");
				text.append(separator).append(parameter.getKey()).append("=\"").append(value).append('"');
				separator = ", ";
			}
			return text.toString();
		}

		@Override
		public boolean equals(final Object obj) {
			// Map equality ignores order, so two challenges with the same parameters added in
			// different orders are equal, even though they render differently.
			return obj instanceof Challenge && scheme.equals(((Challenge) obj).scheme)
					&& parameters.equals(((Challenge) obj).parameters);
		}

		@Override
		public int hashCode() {
			// Hashing the scheme alone agrees with equals, because equal challenges always share a
			// scheme.
			return scheme.hashCode();
		}

		@Override
		public String toString() {
			return toString(Collections.singletonList(Locale.getDefault()));
		}
	}
}
