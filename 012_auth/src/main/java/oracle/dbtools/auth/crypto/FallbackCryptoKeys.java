/*
 * Creates one random encryption key and one random MAC key on construction. Because it is
 * application scoped, the same pair serves the whole application as CryptoKeysConfiguration's
 * default.
 */
package oracle.dbtools.auth.crypto;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@ApplicationScoped
public class FallbackCryptoKeys {
	
	private final CryptoKeys cryptoKeys;

	@Inject
	public FallbackCryptoKeys() {
		this.cryptoKeys = CryptoKeys.builder().generateEncryptionKey().generateMacKey().build();
	}


	public CryptoKeys cryptoKeys() {
		return cryptoKeys;
	}
	
}
