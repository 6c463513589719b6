package oracle.dbtools.conf.wallets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Managed access to wallet resources.
 */
@Provides
public class Wallets {

	/**
	 * Either folder may be absent. Without a conf folder, read always returns null and write does
	 * nothing.
	 */
	@Inject
	public Wallets (@Optional @Named("conf-folder") Path conf, @Optional @Named("secrets-folder") Path secrets) {
		this.conf = conf;
		this.secrets = secrets;
	}

	/**
	 * Read in the wallet stored in the given connection pool.
	 */
	public Wallet read (Path confFolder) throws IOException {

		// If there is no conf folder, then there can be no wallet in storage
		if (conf == null)
			return null;

		// Check the configuration folder path prefix
		if (!confFolder.startsWith(conf))
			return null;

		// The pool name is the last path element, so conf/databases/default maps to
		// secrets/default.wallet.
		String poolName = confFolder.getFileName().toString();

		// Check the secrets folder first, and read that in if possible
		if (secrets != null) {
			// A wallet in the secrets folder takes precedence over the wallet/cwallet.sso inside
			// the pool folder.
			Path secretsWallet = secrets.resolve(poolName + SECRET_WALLET_SUFFIX);
			if (Files.exists(secretsWallet))
				return readWallet(secretsWallet);
		}

		// Read in the cwallet
		Path ssoWallet = confFolder.resolve(WALLET_PATH);
		if (Files.exists(ssoWallet))
			return readWallet(ssoWallet);

		// No wallet anywhere
		return null;
	}

	/**
	 * Writes a wallet to the given connection pool.
	 */
	public void write (Path confFolder, Wallet wallet) throws IOException {

		// If there is no conf folder, then there can be no wallet in storage
		if (conf == null)
			return;

		// Check the configuration folder path prefix
		if (!confFolder.startsWith(conf))
			return;

		String poolName = confFolder.getFileName().toString();

		// Check the secrets folder first, and update the secrets wallet if it exists
		if (secrets != null) {
			Path secretsWallet = secrets.resolve(poolName + SECRET_WALLET_SUFFIX);
			// An existing secrets wallet is overwritten, but one is never created here. The pool
			// folder copy below is always written, so both copies end up holding the same wallet.
			if (Files.exists(secretsWallet))
				writeWallet(secretsWallet, wallet);
		}

		// Write the wallet to the cwallets
		Path ssoWallet = confFolder.resolve(WALLET_PATH);
		writeWallet(ssoWallet, wallet);
	}

	private Wallet readWallet (Path walletResource) throws WalletException, IOException {
		try (InputStream in = Files.inputStream(walletResource)) {
			return Wallet.read(in);
		}
	}

	private void writeWallet (Path walletFile, Wallet wallet) throws IOException {
		// Parent folders are created, so the first write for a pool also creates its wallet
		// folder.
		Files.mkdirs(walletFile.getParent());
		try (OutputStream out = Files.outputStream(walletFile)) {
			wallet.write(out);
		}
	}
	
	private final Path conf;
	private final Path secrets;

	private static final String SECRET_WALLET_SUFFIX = ".wallet";

	private static final String WALLET_PATH = "wallet/cwallet.sso";

}
