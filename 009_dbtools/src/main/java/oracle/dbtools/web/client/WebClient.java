package oracle.dbtools.web.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletCredentials;

/**
 * Makes requests to one server, signed with the credentials the wallet holds for that server's
 * host: HTTP Basic credentials, else a bearer token obtained with the OAuth credentials.
 */
public final class WebClient {

	WebClient(final URI base, final Wallet wallet) {
		this.base = base;
		this.wallet = wallet;
	}

	/**
	 * The link's URI with its method; GET when the link has none.
	 */
	public WebRequest.Builder request(final Hyperlink link) {
		return request(URI.create(link.href())).method(link.method());
	}

	/**
	 * A relative URI is taken from the server's base URI.
	 */
	public WebRequest.Builder request(final URI uri) {
		return WebRequest.builder(this, base.resolve(uri));
	}

	/**
	 * Basic credentials win over OAuth. With neither, or with no wallet, the request goes out with
	 * no Authorization header.
	 */
	void authorize(final HttpURLConnection connection) throws IOException {
		if (wallet == null)
			return;
		final WalletCredentials basic = wallet.getBasicCredentials(base);
		if (basic != null) {
			// For example, user a and password b are sent as the Base64 of "a:b", encoded as
			// UTF-8.
			final String pair = basic.user() + ":" + new String(basic.password());
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
		} else if (wallet.hasOAuthCredentials(base)) {
			connection.setRequestProperty("Authorization", "Bearer " + token());
		}
	}

	/**
	 * A token is reused until it expires. The grant type is the wallet's, or password when the
	 * wallet holds a username, else client_credentials; the request is a form, or JSON when the
	 * wallet's request format for the host is json.
	 */
	private synchronized String token() throws IOException {
		// The expiry is in epoch milliseconds; a token is fetched again only once it has passed.
		if (token != null && System.currentTimeMillis() < expires)
			return token;
		final String host = base.getHost();
		// Insertion order is kept, so grant_type comes first in both the form and the JSON body.
		final Map<String, String> form = new LinkedHashMap<>();
		// Wallet entries are keyed by a prefix followed by the host name of the base URI.
		final String grantType = wallet.contains(GRANT_TYPE + host) ? secret(GRANT_TYPE + host)
				: wallet.contains(USERNAME + host) ? "password" : "client_credentials";
		form.put("grant_type", grantType);
		if ("password".equals(grantType)) {
			form.put("username", secret(USERNAME + host));
			form.put("password", secret(PASSWORD + host));
		}
		if (wallet.contains(CLIENT_ID + host))
			form.put("client_id", secret(CLIENT_ID + host));
		if (wallet.contains(CLIENT_SECRET + host))
			form.put("client_secret", secret(CLIENT_SECRET + host));
		final boolean json = wallet.contains(REQUEST_FORMAT + host) && "json".equals(secret(REQUEST_FORMAT + host));
		final StringBuilder body = new StringBuilder();
		if (json)
			body.append(new ObjectMapper().writeValueAsString(form));
		else
			for (final Map.Entry<String, String> entry : form.entrySet())
				body.append(body.length() == 0 ? "" : "&").append(entry.getKey()).append('=')
						.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
		final WebResponse response = WebRequest.post(URI.create(secret(TOKEN_ENDPOINT + host)),
				json ? "application/json" : "application/x-www-form-urlencoded",
				body.toString().getBytes(StandardCharsets.UTF_8));
		if (response.status() != HttpURLConnection.HTTP_OK)
			throw new WebRequestException("Failed to obtain an access token, got HTTP status code: " + response.status(),
					response);
		try (InputStream content = response.body()) {
			final JsonNode answer = new ObjectMapper().readTree(content);
			token = answer.path("access_token").asText();
			// expires_in is in seconds and defaults to 60 when absent, so expires_in 3600 keeps
			// the token for an hour.
			expires = System.currentTimeMillis() + 1000L * answer.path("expires_in").asLong(60);
		}
		return token;
	}

	private String secret(final String name) throws IOException {
		return new String(wallet.getSecret(name));
	}

	private final URI base;
	private long expires;
	private String token;
	private final Wallet wallet;

	private static final String CLIENT_ID = "oauth:client_id:";
	private static final String CLIENT_SECRET = "oauth:client_secret:";
	private static final String GRANT_TYPE = "oauth:grant_type:";
	private static final String PASSWORD = "oauth:password:";
	private static final String REQUEST_FORMAT = "oauth:request_format:";
	private static final String TOKEN_ENDPOINT = "oath:token_endpoint:";
	private static final String USERNAME = "oauth:username:";
}
