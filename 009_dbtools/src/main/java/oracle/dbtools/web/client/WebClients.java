package oracle.dbtools.web.client;

import java.net.URI;

import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes {@link WebClient}s.
 */
@Provides
public class WebClients {

	/**
	 * A client for the server at the base URI; the wallet, which may be null, supplies its
	 * credentials.
	 */
	public WebClient client(final URI base, final Wallet wallet) {
		// Each call makes a new client, so each one caches its own token.
		return new WebClient(base, wallet);
	}

	public static WebClients getInstance() {
		return INSTANCE;
	}

	/**
	 * A shared instance for callers that do not go through injection.
	 */
	private static final WebClients INSTANCE = new WebClients();
}
