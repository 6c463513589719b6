/*
 * Issues sets of first-party, third-party and refresh tokens that share one creation time, each
 * with a random identifier and a lifetime in seconds. Lifetimes are read from configuration once,
 * at construction, and kept per kind. A duration passed to tokens overrides them for all three
 * tokens of that call. A nested token type stores kind, creation time and duration in a crypto
 * message and parses them back from its payload.
 */
package oracle.dbtools.auth.sessions.node;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.crypto.CryptoMessages;
import oracle.dbtools.auth.sessions.HasSecurityTokens;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.SecurityToken.Kind;
import oracle.dbtools.auth.sessions.SecurityTokens;
import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The class that handles the acquisition of the token for the consumer of the
 * particular session to distribute to the caller/client.
 */
@Provides
public class NodeSecurityTokens implements SecurityTokens {
	
	/**
	 * Configured lifetime in seconds for each of the three kinds, filled in by the constructor;
	 * token uses it when no duration is given.
	 */
	private final Map<Kind, Long> lifetimes;

	// configuration settings
	
	private static final String _LIFETIME = "security.tokens.lifetime.";
	/**
	 * Full keys are the shared prefix plus a kind suffix, for example
	 * security.tokens.lifetime.firstParty.
	 */
	private static final String FIRST_PARTY_LIFETIME = _LIFETIME +"firstParty";
	private static final String OAUTH_TOKEN_LIFETIME = "security.oauth.tokenLifetime";
	private static final String REFRESH_LIFETIME = _LIFETIME + "refresh";
	private static final String THIRD_PARTY_LIFETIME = _LIFETIME + "thirdParty";

	/**
	 * Each kind defaults to DEFAULT_TOKEN_DURATION in seconds when its setting is unset or blank.
	 */
	@Inject
	NodeSecurityTokens(Configuration conf) {
		final Maps.Builder<Kind, Long> lifetimes = Maps.builder();
		lifetimes.add(Kind.FIRST_PARTY, lifetime(conf, FIRST_PARTY_LIFETIME, DEFAULT_TOKEN_DURATION.convertTo(TimeUnit.SECONDS)));
		lifetimes.add(Kind.THIRD_PARTY, lifetime(conf, THIRD_PARTY_LIFETIME, DEFAULT_TOKEN_DURATION.convertTo(TimeUnit.SECONDS)));
		lifetimes.add(Kind.REFRESH, lifetime(conf, REFRESH_LIFETIME, DEFAULT_TOKEN_DURATION.convertTo(TimeUnit.SECONDS)));
		this.lifetimes = lifetimes.build();
	}

	@Override
	public HasSecurityTokens tokens(TimeDuration duration) {
		// Milliseconds since the epoch, whereas durations are in seconds; all three tokens share
		// this value.
		final long created = System.currentTimeMillis();
		final SecurityToken firstPartyToken = token(Kind.FIRST_PARTY, created, duration);
		final SecurityToken thirdPartyToken = token(Kind.THIRD_PARTY, created, duration);
		final SecurityToken refreshToken = token(Kind.REFRESH, created, duration);
		return new NodeSecurityTokenSet(firstPartyToken, thirdPartyToken, refreshToken);
	}

	private SecurityToken token(Kind kind, long created, TimeDuration duration) {
		final String id = Identifiers.randomIdentifier();
		// A null duration uses the configured lifetime for the kind; otherwise the given duration
		// applies to every kind, for example 2 minutes becomes 120.
		if (duration == null) {
			return new NodeSecurityToken(kind, id, created, this.lifetimes.get(kind));
		} else {
			return new NodeSecurityToken(kind, id, created, duration.convertTo(TimeUnit.SECONDS));
		}
	}

	/**
	 * Parses the setting as whole seconds, so 3600 gives one hour. Unset or whitespace-only text
	 * keeps the default, and non-numeric text makes Long.parseLong throw NumberFormatException,
	 * which fails construction.
	 */
	private long lifetime(Configuration conf, String name, long defaultLifetime) {
		long secondsDuration = defaultLifetime;
		// name is already the full setting key
		final String text = conf.get(name);
		if (null != text && !text.trim().isEmpty()) {
			secondsDuration = Long.parseLong(text);
		}
		return secondsDuration;
	}
	
	/**
	 * Token whose fields live only in the crypto message payload; each accessor looks up its entry
	 * by key and parses it again.
	 */
	private static final class SecurityTokenImpl extends CharSequenceMixin implements SecurityToken {
		
		private final CryptoMessage msg;
		
		private static final String CREATED = "c";
		private static final String DURATION = "d";
		private static final String KIND = "k";
		
		/**
		 * The kind is stored by enum name and the times as decimal strings, so the accessors can
		 * parse them back.
		 */
		SecurityTokenImpl(CryptoMessages crypto, Kind kind, long created, long duration) {
			msg = crypto.builder()
					.add(KIND, kind.name())
					.add(CREATED, Long.toString(created))
					.add(DURATION, Long.toString(duration))
					.build();
		}

		/* (non-Javadoc)
		 * @see oracle.dbtools.auth.sessions.SecurityToken#created()
		 */
		@Override
		public long created() {
			return longValue(CREATED);
		}

		/* (non-Javadoc)
		 * @see oracle.dbtools.auth.sessions.SecurityToken#duration()
		 */
		@Override
		public long duration() {
			return longValue(DURATION);
		}

		/* (non-Javadoc)
		 * @see oracle.dbtools.auth.sessions.SecurityToken#kind()
		 */
		@Override
		public Kind kind() {
			// Throws if the stored name is not a Kind constant.
			final String text = value(KIND);
			return Kind.valueOf(text);
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("SecurityTokenImpl [msg=");
			builder.append(this.msg);
			builder.append("]");
			return builder.toString();
		}

		private long longValue(String name) {
			return PrimitiveTypes.valueOf(value(name), Long.class);
		}
		
		private String value(String name) {
			return msg.payload().get(name);
		}
		
	}
	
}
