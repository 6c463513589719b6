/*
 * Stores a multi-valued string map in a single cookie by passing it through CryptoMessages, and
 * reads it back the same way. add builds one message from the values and writes it as a
 * SameSite=Strict cookie. get decodes a cookie's value and returns its payload, or null when the
 * cookie is absent, given more than once, or does not decode. clear hands removal to HttpCookies.
 */
package oracle.dbtools.http.cookies.crypto;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.crypto.CryptoMessages;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.http.cookies.HttpCookie;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.http.cookies.HttpResponseCookie;
import oracle.dbtools.http.cookies.MultipleCookieValueException;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Provides access to crypto cookies.
 */
@Provides
public class CryptoCookiesProvider implements CryptoCookies {
	
	/** The cookies. */
	private final HttpCookies cookies;
	
	/** The crypto provider. */
	private final CryptoMessages crypto;
	
	@Inject
	CryptoCookiesProvider(HttpCookies cookies, CryptoMessages crypto) {
		this.cookies = cookies;
		this.crypto = crypto;
	}

	@Override
	public void add(final HttpServletResponse response, final String name, final MultiAssociativeArray<String, String> values) {
		// The whole map becomes one string, so every key and each of its repeated values travel
		// together in a single cookie value.
		final String encrypted = crypto.builder().add(values).build().toString();
		final HttpResponseCookie cookie = cookies.cookie(name)
											.value(encrypted)
											.sameSite(HttpResponseCookie.SameSite.STRICT)
											.build();
		cookie.add(response);
	}
	
	@Override
	public void clear(HttpServletRequest request, HttpServletResponse response, String name) {
		cookies.clear(request, response, name);
	}

	@Override
	public MultiAssociativeArray<String, String> get(final HttpServletRequest request, final String name) {
		try {
			// If the request carries more than one value for the name, the exception is caught and
			// null is returned, the same answer as for an absent cookie.
			return get(cookies.cookie(request, name));
		} catch (MultipleCookieValueException e) {
			return null;
		}
	}

	@Override
	public MultiAssociativeArray<String, String> get(HttpCookie cookie) {
		if (null == cookie) {
			return null;
		}
		final String encrypted = cookie.value();
		final CryptoMessage decoded = crypto.decode(encrypted);
		// A null from decode means the value could not be read as a message, and callers get the
		// same null as for a missing cookie.
		if (null == decoded) {
			return null;
		}
		return decoded.payload();
	}
	
}
