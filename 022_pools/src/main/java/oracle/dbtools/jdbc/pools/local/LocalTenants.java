/*
 * Builds a host-name-to-pool-locator lookup for local pool folders that carry a hostnames file.
 * from scans only the direct entries of the pools folder and hands each qualifying directory to a
 * Builder. The Builder reads the folder's hostnames and keeps the first locator per Hostnames
 * value. build flattens these into a caseless host index where the first pool to claim a host
 * wins. A folder that fails to read is logged and skipped, so one bad pool does not stop the
 * others.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * An aggregate class that represents group of <tt>Local</tt> JDBC pool mappings
 * based on their embedded "hostnames" file. {@link #builder(Log, Configuration, Wallets, LocalResourceModules)}
 */
public class LocalTenants {
	/**
	 * Keys are lower-cased host names; insertion order follows the order in which pool folders
	 * were added.
	 */
	private final Map<String,JDBCPoolLocator> byHost;

	private LocalTenants(Map<Hostnames, JDBCPoolLocator> mappings) {
		// Fuse mappings
		Map<String,JDBCPoolLocator> byHost = new LinkedHashMap<>();
		for (Map.Entry<Hostnames, JDBCPoolLocator> entry : mappings.entrySet()) {
			Hostnames hosts = entry.getKey();
			JDBCPoolLocator locator = entry.getValue();
			for (String host : hosts.hosts()) {
				// putIfAbsent makes the earlier pool win when two pools list the same host, e.g.
				// pools A then B both listing "Host1" leaves "host1" mapped to A; lower-casing
				// here and in locator makes lookups caseless.
				byHost.putIfAbsent(host.toLowerCase(), locator);
			} // for each host
		} // for each mapping
		this.byHost = byHost;
	}

	/**
	 * Gets the locator for the given host. The search is caseless.
	 * @param host the host
	 * @return the locator for this host
	 */
	public JDBCPoolLocator locator(String host) {
		// A null host yields null, the same result as an unknown host, so callers need only one
		// null check.
		if (host == null)
			return null;
		return this.byHost.get(host.toLowerCase());
	}

	@Override
	public String toString() {
		return "LocalTenants [byHost=" + this.byHost + "]";
	}

	static Builder builder(Log log, Configuration globalSettings, Wallets wallets, LocalResourceModules localModules) {
		return new Builder(log, globalSettings, wallets, localModules);
	}

	@SuppressWarnings("UseSpecificCatch")
	static LocalTenants from(LocalDependencies deps) throws IOException {
		Log log = deps.log();
		Path poolsFolder = deps.poolsFolder();
		// Returns null rather than an empty instance when no folder is configured;
		// LocalTenantMappingLoader wraps the result with Optional.ofNullable.
		if (poolsFolder != null) {
			Builder builder = builder(deps.log(), deps.globalSettings(), deps.wallets(), deps.localModules());
			// Depth 1 limits the search to the pools folder and its immediate entries;
			// try-with-resources closes the directory stream that Files.find keeps open. The
			// encounter order decides which pool wins a shared host.
			try (Stream<Path> matches = Files.find(poolsFolder, 1, LocalTenants::isTenantedPoolFolder)) {
				matches.forEachOrdered(f -> {
					try {
						// A failure reading one folder is logged and the scan continues with the
						// next entry.
						builder.add(f);
					}
					catch(IOException e) {
						log.warning(e);
					}
				});
			}
			return builder.build();
		}
		else
			return null;
	}

	private static boolean isTenantedPoolFolder(Path entry, BasicFileAttributes attributes) {
		// All three checks must pass. Files.find also offers the pools folder itself, which is
		// admitted only if it passes these same checks.
		return attributes.isDirectory() && LocalPoolLocator.isPoolFolder(entry) && Hostnames.hasHostnames(entry);
	}

	/**
	 * Collects Hostnames-to-locator pairs in insertion order until build fuses them into the host
	 * index.
	 */
	static class Builder {
		private final Configuration globalSettings;
		private final LocalResourceModules localModules;
		private final Log log;
		private final Map<Hostnames, JDBCPoolLocator> mappings;
		private final Wallets wallets;
		private Builder(Log log, Configuration globalSettings, Wallets wallets, LocalResourceModules localModules) {
			this.log = log;
			this.globalSettings = globalSettings;
			this.wallets = wallets;
			this.localModules = localModules;
			this.mappings = new LinkedHashMap<>();
		}

		public Builder add(Path poolFolder) throws IOException {
			try {
				LocalPoolLocator locator = new LocalPoolLocator(this.globalSettings, this.wallets, this.localModules, poolFolder);
				// The locator re-checks the folder, so a path passed in directly rather than
				// through the scan is silently ignored if it is not a pool folder.
				if (!locator.isPoolFolder()) {
					// Sanity check that the folder is a pool folder
					return this;
				}
				Hostnames hosts = Hostnames.read(poolFolder);
				return this.add(hosts, locator);
			}
			catch (IOException e) {
				this.log.severe("Error while attempting to read: "+poolFolder.toAbsolutePath().toString());
				this.log.severe(e);
			}
			return this;
		}

		public Builder add(Hostnames hosts, JDBCPoolLocator locator) {
			// A Hostnames value already present keeps its first locator; duplicates are decided by
			// Hostnames equals and hashCode.
			this.mappings.putIfAbsent(hosts, locator);
			return this;
		}

		public LocalTenants build() {
			// The constructor copies the mappings into its own host map, so adds after build do
			// not change an instance already built.
			return new LocalTenants(this.mappings);
		}

	}
}
