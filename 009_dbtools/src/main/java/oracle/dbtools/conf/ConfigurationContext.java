package oracle.dbtools.conf;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.servlet.ServletContext;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.uri.ContextPath;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.AtomicLoader;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.PathURIs;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.fs.LocalConfiguration;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.web.client.WebClients;

/**
 * Generic configuration.
 * <p>
 * This class provides access to the generic configuration using a wallet
 * to lookup passwords.
 */
public class ConfigurationContext {

	public static class Builder {

		public ConfigurationContext build() {

			Wallet wallet = this.wallet;
			// A default wallet is looked for only when no wallet was given and a local or legacy
			// folder is set. The local folder wins over the legacy one.
			if ((wallet == null) && ((legacy != null) || (local != null))) {

				/* local configuration, generate default wallet path */
				final Path path = (local == null ? legacy : local);
				final Path walletFolder = path.resolve(DEFAULT_WALLET_LOCATION);
				final Path walletFile = walletFolder.resolve("cwallet.sso");

				/* if available - secrets default wallet outranks local wallet */
				final Path secretsWallet = (secrets == null ? null : secrets.resolve(DEFAULT_SECRET_WALLET));
				// The "global.wallet" entry under the secrets folder outranks
				// "global/wallet/cwallet.sso" under the configuration folder. If reading fails,
				// the error is logged and the context is built without a wallet.
				if ((secretsWallet != null) && Files.exists(secretsWallet)) {

					try {

						wallet = readWallet(secretsWallet);

					} catch (final IOException e) {

						log.severe("Error reading wallet: " + secretsWallet);
						log.severe(e);
					}

				} else if (Files.exists(walletFile)) {

					try {

						// The folder is read here, not the file, because only the file's presence
						// is checked.
						wallet = readWallet(walletFolder);

					} catch (final IOException e) {

						log.severe("Error reading wallet: " + walletFolder.toAbsolutePath());
						log.severe(e);
					}
				}
			}

			return new ConfigurationContext(log, webClients, fileSystem, legacy, local, secrets, remote, wallet,
					overrides);
		}

		public Builder fileSystem(final FileSystem fileSystem) {

			this.fileSystem = fileSystem;
			this.pathURIs = PathURIs.using(fileSystem);

			return this;
		}

		public Builder legacy(final Path path, final ContextPath contextPath) {

			this.legacy = path;
			if (path == null) {

				// Clearing the legacy path also clears the file system, so later paths fall back
				// to the default file system.
				this.fileSystem = null;

			} else {

				// Setting a legacy path clears the local and remote sources, so only one
				// configuration source is active at a time.
				this.legacy = contextPath.resolve(path);
				this.fileSystem = path.getFileSystem();
				this.local = null;
				this.remote = null;
			}

			return this;
		}

		public Builder log(final Log log) {

			this.log = log;
			return this;
		}

		/**
		 * Overrides configuration with specified overrides.
		 */
		public Builder override(final Map<String, String> properties) {

			for (final Map.Entry<String, String> entry : properties.entrySet()) {

				final String name = entry.getKey();
				final String value = entry.getValue();
				override(name, value);
			}

			return this;
		}

		/**
		 * Overrides a configuration property with a specified value.
		 */
		public Builder override(final String name, final String value) {

			overrides.put(name, value);
			return this;
		}

		/**
		 * Removes override.
		 */
		public Builder removeOverride(final String name) {

			overrides.remove(name);
			return this;
		}

		/**
		 * Sets flag to indicate if configuration is required.
		 */
		public Builder requireConfiguration(final boolean requireConfiguration) {

			if (requireConfiguration) {

				return override(CONFIG_REQUIRED, Boolean.TRUE.toString());
			}

			return removeOverride(CONFIG_REQUIRED);
		}

		/**
		 * Specifies a secrets folder.
		 */
		public Builder secrets(final Path secrets) {

			this.secrets = secrets;
			return this;
		}

		public Builder using(final ContextPath contextPath, final Map<String, String> props)
				throws ConfigurationNotSpecifiedException {

			// Incoming properties are merged into the overrides first, so the keys below are read
			// from overrides plus props. The props win where keys clash.
			override(props);
			final Map<String, String> properties = this.overrides;

			final boolean configurationRequired = configurationRequired(properties);

			final String cwdText = properties.get(CWD_PROP);

			/* process wallet information if specified */
			final String walletText = properties.get(CONFIG_WALLET_PROP);
			// The wallet is set before the source is chosen. A wallet that cannot be read is
			// logged and skipped, not thrown.
			if (walletText != null) {

				final Path walletFolder = absolutePath(cwdText, walletText);
				try {

					final Wallet wallet = Wallet.read(walletFolder);
					wallet(wallet);

				} catch (final IOException e) {

					log.severe("Error accessing wallet located at: " + walletFolder);
					log.severe(e);
				}
			}

			/* try for remote configuration */
			final String urlText = properties.get(CONFIG_URL_PROP);
			// config.url takes priority over config.dir.
			if (urlText != null) {

				final URI uri = URIs.create(urlText);
				return using(uri);
			}

			final String pathText = properties.get(CONFIG_DIR_PROP);
			if (pathText == null) {

				// With no config.dir set, a source that was already set is kept. If none is set, a
				// configuration marked required fails here; otherwise the local path is cleared.
				if (remote == null) {

					/* check for default configuration */
					if ((legacy == null) && (local == null)) {

						if (configurationRequired) {

							throw new ConfigurationNotSpecifiedException(Version.INSTANCE);

						} else {

							return using((Path) null);
						}
					}

					return this;
				}

				return using(remote);
			}

			final Path path = absolutePath(cwdText, pathText);
			return legacy(path, contextPath);
		}

		/**
		 * Setting a non-null local path clears the remote and legacy sources. A null path only
		 * clears the local path and the file system.
		 */
		public Builder using(final Path path) {

			this.local = path;
			if (path == null) {

				fileSystem(null);

			} else {

				fileSystem(path.getFileSystem());
				this.remote = null;
				this.legacy = null;
			}

			return this;
		}

		public Builder using(final ServletContext servletContext, final Properties properties)
				throws ConfigurationNotSpecifiedException {

			final Map<String, String> env = Maps.asMap(properties);
			final Map<String, String> ctx = Maps.asMap(servletContext);
			// Properties from the environment are merged over those from the servlet context.
			final Map<String, String> merged = Maps.merge(ctx, env);
			return using(servletContext.getContextPath(), merged);
		}

		public Builder using(final String contextPath, final Map<String, String> properties)
				throws ConfigurationNotSpecifiedException {

			final ContextPath ctxPath = ContextPaths.instance().contextPath(contextPath);
			return using(ctxPath, properties);
		}

		public Builder using(final String contextPath, final Properties properties)
				throws ConfigurationNotSpecifiedException {

			final Map<String, String> env = Maps.asMap(properties);
			return using(contextPath, env);
		}

		public Builder using(final URI uri) {

			if (uri != null) {

				// A URI that maps to a folder on the file system becomes a local configuration.
				// Any other URI becomes remote and clears the local path.
				final Optional<Path> localFolder = pathURIs.of(uri);
				if (localFolder.isPresent()) {

					return using(localFolder.get());
				}

				this.remote = uri;
				this.local = null;
			}

			return this;
		}

		public Builder wallet(final Wallet wallet) {

			this.wallet = wallet;
			return this;
		}

		public Builder webClients(final WebClients webClients) {

			this.webClients = webClients;
			return this;
		}

		private Builder() {

			this.overrides = new LinkedHashMap<>();
			this.pathURIs = PathURIs.using(null);
		}

		private Path absolutePath(final String cwdText, final String pathText) {

			// Without a working directory, the path is made absolute and real. If the path does
			// not exist, the raw path is returned.
			if (cwdText == null) {

				/* resolve path against configured file system */
				final Path path = path(pathText);

				try {

					return path.toAbsolutePath().normalize().toRealPath();

				} catch (final IOException ignore) {

					/* we couldn't get absolute path, return raw path */
					return path;
				}
			}

			/* resolve path from current directory */
			final Path cwd = path(cwdText);
			// With a working directory, the path is resolved against it without checking that the
			// path exists, for example "conf" with "/opt" becomes "/opt/conf".
			final Path path = cwd.resolve(pathText).normalize();
			return path;
		}

		private boolean configurationRequired(final Map<String, String> properties) {

			final String text = properties.get(CONFIG_REQUIRED);
			// Anything other than "true", ignoring case, counts as not required.
			return (text == null //
					? false //
					: Boolean.valueOf(text).booleanValue() //
			);
		}

		private Path path(final String pathText) {

			final Path path = (fileSystem == null //
					? Paths.get(pathText) //
					: fileSystem.getPath(pathText));

			return path;
		}

		private FileSystem fileSystem = null;

		private Path legacy;

		private Path local;

		private Log log = FallbackLog.log();

		private final Map<String, String> overrides;

		private URI remote;

		/** secrets folder - may be null */
		private Path secrets;

		private Wallet wallet;

		private WebClients webClients = WebClients.getInstance();

		private transient PathURIs pathURIs;
	}

	/** Current configuration state. */
	public enum ConfigurationState {

		LEGACY, LOCAL, NONE, REMOTE
	}

	/** Configuration property name for configuration folder. */
	public static final String CONFIG_DIR_PROP = "config.dir";

	public static final String CONFIG_REQUIRED = "config.required";

	/** Configuration property name for URI. */
	public static final String CONFIG_URL_PROP = "config.url";

	/** Configuration property name for wallet folder. */
	public static final String CONFIG_WALLET_PROP = "config.wallet";

	/** Property name for current working directory. */
	private static final String CWD_PROP = "user.dir";

	private static final String DEFAULT_SECRET_WALLET = "global.wallet";

	/** Default folder path for wallet. */
	private static final String DEFAULT_WALLET_LOCATION = "global/wallet/";

	/** Reference to current global settings. */
	private final AtomicLoader<Configuration> conf;

	/** File system used to resolve path names. */
	private final FileSystem fileSystem;

	/** legacy configuration path - may be null */
	private final Path legacy;

	/** local configuration path - may be null */
	private final Path local;

	private final Log log;

	/** configuration overrides */
	private final Map<String, String> overrides;

	/** remote configuration URI - may be null */
	private final URI remote;

	/** secrets folder - may be null */
	private final Path secrets;

	/** wallet for loading configurations */
	private final Wallet wallet;

	private final WebClients webClients;

	private ConfigurationContext(final Log log, final WebClients webClients, final FileSystem fileSystem,
			final Path legacy, final Path local, final Path secrets, final URI remote, final Wallet wallet,
			final Map<String, String> overrides) {

		this.log = log;

		this.webClients = webClients;
		this.fileSystem = fileSystem;

		this.legacy = legacy;
		this.local = local;
		// The secrets folder is kept only for a local configuration. resolveSecret therefore
		// returns null for legacy and remote configurations.
		this.secrets = (local == null ? null : secrets);
		this.remote = remote;

		this.wallet = wallet;

		this.overrides = overrides;

		// The configuration is loaded lazily, on the first call to globalSettings.
		this.conf = new AtomicLoader<>(new ConfigurationLoader(webClients, wallet, local, log, remote, legacy, //
				overrides //
		));
	}

	/**
	 * Ensures the latest local configurations have been loaded.
	 */
	public ConfigurationContext ensureLatest() {

		/* only need to ensure latest if we have a folder */
		if (folder() != null) {

			final ConfigurationContext latest = refresh();
			return latest;
		}

		return this;
	}

	/**
	 * Gets resolved folder that has the configuration information. A
	 * <code>null</code> value indicates no local folder.
	 */
	public Path folder() {

		switch (state()) {

		case LOCAL:
			return local;

		case LEGACY:
			return legacy;

		default:
			return null;
		}
	}

	/**
	 * Gets global settings properties.
	 */
	public Configuration globalSettings() throws IOException {

		try {

			final Configuration conf = this.conf.get();
			return conf;

		} catch (final UnrecoverableException e) {

			// An IOException wrapped by the loader is unwrapped and rethrown; any other cause is
			// rethrown as it is.
			final Throwable cause = e.getCause();
			if (cause instanceof IOException) {

				throw (IOException) cause;
			}

			throw e;
		}
	}

	public boolean isLegacy() {

		final ConfigurationState state = state();
		return ConfigurationState.LEGACY == state;
	}

	public Log log() {

		return log;
	}

	/**
	 * Builds a modified configuration.
	 */
	public Builder modify() {

		// The order matters. using(remote) after using(local) leaves remote set only when the
		// source is remote. Overrides are copied into the new builder.
		final Builder b = builder()//
				.log(this.log)//
				.fileSystem(this.fileSystem) //
				.using(this.local) //
				.using(this.remote) //
				.wallet(this.wallet) //
				.secrets(this.secrets) //
				.override(this.overrides)//
		;

		/* side step resolving against config.dir system */
		b.legacy = this.legacy;

		return b;
	}

	/**
	 * Gets configuration to support any local changes that have been made.
	 * <p>
	 * Generally the same configuration is returned if there is no local
	 * configuration. Otherwise, configuration will be refreshed.
	 * <p>
	 * Modify method should be used to modify configuration.
	 */
	public ConfigurationContext refresh() {

		// Only a context without a remote source is rebuilt, so that the lazily loaded
		// configuration is read again from disk.
		if (remote == null) {

			final ConfigurationContext current = new ConfigurationContext(this.log, this.webClients, this.fileSystem,
					this.legacy, this.local, this.secrets, this.remote, this.wallet, this.overrides);

			return current;
		}

		return this;
	}

	/**
	 * Relative to the configuration folder, resolves specified path.
	 * <p>
	 * This has to be set to resolve legacy/local relative to the file system
	 * and support mapped file systems (i.e. /config.dir/file.txt)
	 * <p>
	 * If legacy is null - the local path is used to ensure accessing mapped
	 * file systems work.
	 */
	public Path resolve(final ContextPath contextPath) {

		if (legacy == null) {

			return folder();
		}

		// The parent of the legacy folder is resolved against the context path.
		return contextPath.resolve(legacy.getParent());
	}

	/**
	 * Relative to the configuration, resolves path to a secret.
	 * <p>
	 * Returns <code>null</code> if the secret does not exist in specified
	 * secrets path.
	 */
	public Path resolveSecret(final String relativePath) {

		if (secrets != null) {

			final Path resolved = secrets.resolve(relativePath).normalize();
			// The normalized path must stay inside the secrets folder, so a path with "../" cannot
			// escape it. Files that do not exist give null.
			if (resolved.startsWith(secrets) && Files.exists(resolved)) {

				/* only return path to resolved file if it exists */
				return resolved;
			}
		}

		return null;
	}

	/**
	 * Gets state of configuration folder.
	 */
	public ConfigurationState state() {

		// Remote outranks local, and local outranks legacy. The builder keeps them exclusive
		// anyway.
		if (remote != null) {

			return ConfigurationState.REMOTE;
		}

		if (local != null) {

			return ConfigurationState.LOCAL;
		}

		if (legacy != null) {

			return ConfigurationState.LEGACY;
		}

		return ConfigurationState.NONE;
	}

	/**
	 * Gets remote URI or <code>null</code> if this configuration is not remote.
	 */
	public URI uri() {

		return this.remote;
	}

	public Wallet wallet() {

		return this.wallet;
	}

	public static final Builder builder() {

		return new Builder();
	}

	private static Wallet readWallet(final Path walletResource) throws IOException {

		if (Files.isDirectory(walletResource)) {

			return Wallet.read(walletResource);

		} else {

			try (InputStream in = Files.newInputStream(walletResource)) {

				return Wallet.read(in);
			}
		}
	}

	private static final class ConfigurationLoader implements Callable<Configuration> {

		private ConfigurationLoader(final WebClients webClients, final Wallet wallet, final Path local, final Log log,
				final URI remote, final Path legacy, final Map<String, String> overrides) {

			this.webClients = webClients;
			this.wallet = wallet;

			this.local = local;
			this.log = log;
			this.remote = remote;
			this.legacy = legacy;

			this.overrides = overrides;
		}

		/**
		 * Calculate current global settings.
		 */
		@Override
		@SuppressWarnings("resource")
		public Configuration call() throws IOException {

			// With no source set, the configuration is made from the overrides alone.
			Configuration conf = ConfigurationMap.from(overrides);
			if (remote != null) {

				conf = new RemoteConfiguration(log, webClients, remote, wallet, overrides);

			} else if (local != null) {

				conf = new LocalConfiguration(log, local, wallet, overrides);

			} else if (legacy != null) {

				conf = new LocalConfiguration(log, legacy, wallet, overrides);
			}

			return conf;
		}

		private final Path legacy;

		private final Path local;

		private final Log log;

		private final Map<String, String> overrides;

		private final URI remote;

		private final Wallet wallet;

		private final WebClients webClients;

	}

}
