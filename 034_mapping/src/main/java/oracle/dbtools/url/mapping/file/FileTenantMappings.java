package oracle.dbtools.url.mapping.file;

import java.math.BigInteger;
import java.net.URI;
import java.util.Optional;

import javax.inject.Inject;

import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.URLMappingType;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappings;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;
import oracle.dbtools.url.mapping.file.PoolConfigs.PoolConfig;

/**
 * The tenant mappings of the URL mapping file ({@link PoolConfigs}): a request whose first path
 * segment below the context path is the {@code base-path} of a mapping (without its slashes), or
 * the last path segment of a {@code base-url} whose host is the request's, goes to the mapping's
 * pool, schema and service. The first mapping of the file that matches wins.
 */
@ApplicationScoped
@Provides
public class FileTenantMappings {

	@Inject
	FileTenantMappings(final Log log, final DatabaseURLMappings dbMappings, final SchemaTargets schemas,
			final PoolConfigs pools) {
		this.log = log;
		this.dbMappings = dbMappings;
		this.schemas = schemas;
		this.pools = pools;
	}

	public boolean isEmpty() {
		return pools.pools().isEmpty();
	}

	/**
	 * The mapping for a request to the given host whose first path segment is the prefix.
	 */
	public Optional<DatabaseTenantMapping> load(final String host, final String prefix) {
		// Mappings are read in file order, and the first that matches wins.
		for (final PoolConfig pool : pools.pools()) {
			final RequestMapper mapper = mapper(pool, host, prefix);
			if (mapper != null) {
				final DatabaseURLMapping mapping = dbMappings.builder().mapper(mapper).schema(schema(pool)).build();
				log.fine("URL mapping " + pool + " for: " + prefix);
				return Optional.of(new DatabaseTenantMapping(log, mapping, false));
			}
		}
		return Optional.empty();
	}

	private RequestMapper mapper(final PoolConfig pool, final String host, final String prefix) {
		if (pool.type() == URLMappingType.BASE_PATH) {
			// Case is ignored and surrounding slashes are dropped, so a base-path of "/hr/"
			// matches the prefix "hr".
			if (prefix.equalsIgnoreCase(trim(pool.pattern()))) {
				return dbMappings.requestMappers().basePath(prefix);
			}
		} else if (pool.type() == URLMappingType.BASE_URL && host != null) {
			final URI url = URI.create(pool.pattern());
			// A URL without a path counts as an empty path.
			final String path = trim(url.getPath() == null ? "" : url.getPath());
			// Only the last segment counts: the path "/ords/hr/" trims to "ords/hr", whose last
			// segment is "hr".
			final String last = path.substring(path.lastIndexOf('/') + 1);
			if (host.equalsIgnoreCase(url.getHost()) && prefix.equalsIgnoreCase(last)) {
				// Both the host and the prefix must match, and the mapper checks both.
				return dbMappings.requestMappers().host(host).modify().basePath(prefix).build();
			}
		}
		return null;
	}

	private SchemaTarget schema(final PoolConfig pool) {
		final String name = pool.name();
		// The pool name gives both the pool type and the base pool name.
		DataSourceTarget.Builder target = dbMappings.dataSources().builder(PoolType.poolType(name),
				PoolType.basePoolName(name));
		// Schema and service are set only when the file names them; otherwise the builder keeps
		// its own.
		if (pool.schema() != null) {
			target = target.schema(pool.schema());
		}
		if (pool.service() != null) {
			target = target.service(pool.service());
		}
		final SchemaTarget schema = schemas.schemaTarget(target.build());
		if (pool.workspace() == null) {
			return schema;
		}
		// The workspace id must be an integer. Anything else is logged and dropped, and the
		// mapping is still used without it.
		try {
			return schema.modify().apexWorkspaceIdentifier(new BigInteger(pool.workspace())).build();
		} catch (final NumberFormatException e) {
			log.warning("Not a workspace id: " + pool.workspace() + " in " + pools.file());
			return schema;
		}
	}

	/**
	 * Strips surrounding whitespace and every leading and trailing slash: " /a/b// " gives "a/b".
	 */
	private static String trim(final String path) {
		String p = path.trim();
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		while (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	private final DatabaseURLMappings dbMappings;
	private final Log log;
	private final PoolConfigs pools;
	private final SchemaTargets schemas;

}
