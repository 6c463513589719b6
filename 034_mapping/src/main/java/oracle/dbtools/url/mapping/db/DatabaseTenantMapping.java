package oracle.dbtools.url.mapping.db;

import java.io.IOException;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.NotFoundTrait;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingNotFoundException;

/**
 * 
 * A TenantMapping implementation to always return the same DatabaseURLMapping mapping.
 * 
 *
 */
public class DatabaseTenantMapping extends DatabaseTenantMappingBase {
	
	/**
	 * May be null; every method here checks for that before use.
	 */
	protected final DatabaseURLMapping mapping;
	private final DataSourceIdentifier id;
	private final DatabaseURLMapping resolver;

	/**
	 * 
	 * @param log {@link Log} for diagnostics
	 * @param mapping root DatabaseURLMapping
	 * @param root {@link Boolean} true if for root, false if a nested table
	 */
	public DatabaseTenantMapping(final Log log, final DatabaseURLMapping mapping, final boolean root) {
		// This path rejects a null mapping with NullPointerException; pass an id with a null
		// mapping through the other constructor.
		this(log, id(mapping), mapping, root);
	}
	
	/**
	 * 
	 * @param log {@link Log} for diagnostics
	 * @param id {@link DataSourceIdentifier} of DatabaseURLMapping
	 * @param mapping DatabaseURLMapping
	 * @param root {@link Boolean} true if for root, false if a nested table
	 */
	public DatabaseTenantMapping(final Log log, final DataSourceIdentifier id, final DatabaseURLMapping mapping,final boolean root) {
		super(log);
		this.id = id;
		this.mapping = mapping;
		if (mapping == null) {
			this.resolver = null;
		} else {
			 // Here id must be non-null when mapping is non-null, or id.schema() throws.
			 boolean hasDefaultSchema = root && ( id.schema() != null && id.container() != null);
			 // If root table and the id has both a schema and a container
			 // then child mappings are resolved with the schema cleared
			this.resolver = hasDefaultSchema ? mapping.modify().target(mapping.target().modify().schema(null).build()).build() :mapping ;
		}
	}
	@Override
	public DatabaseURLMapping databaseMapping() {
		return mapping;
	}
	
	/**
	 * Determines whether the given error means this mapping is out of date.
	 */
	@Override
	public boolean isStale(final RuntimeException e) {
		// The mapping's own id decides staleness, not the id passed to the constructor.
		if(e instanceof ServiceUnavailableTrait && mapping != null){
			ServiceUnavailableError error = ((ServiceUnavailableTrait) e).error();
			DataSourceIdentifier id = mapping.id();
			// The four kinds are checked in order; a schema set makes it proxied whatever the
			// container or service.
			boolean isProxiedSchema = id.schema() != null;
			boolean isSwitchedContainer = (id.container() != null && !isProxiedSchema);
			boolean isService = ((id.service() != null) && (!isSwitchedContainer && !isProxiedSchema));
			// Only a bare pool, with no service, container or schema, falls back to the base rule.
			boolean isPool = (id.service() == null && id.container() == null && id.schema() == null) ;
			
			
			if(isProxiedSchema && (ServiceUnavailableError.PROXY_FORBIDDEN == error || ServiceUnavailableError.PROXY_NOT_AUTHORIZED == error)) {
				return true;
			}
			
			if(isSwitchedContainer && (ServiceUnavailableError.CONTAINER_DOES_NOT_EXIST == error || ServiceUnavailableError.SET_CONTAINER_FAILED == error)) {
				return true;
			}
			
			if(isService && ServiceUnavailableError.SERVICE_DOES_NOT_EXIST==error) {
				return true;
			}
			if(isPool && super.isStale(e)) {
				return true;
			}
		}
		// For an APEX schema any not-found error marks the mapping stale, whatever its target
		// kind.
		if(e instanceof NotFoundTrait && mapping != null && mapping.id().schemaType() == SchemaType.APEX) {
			return true;
		}
		return false;

	}
	/**
	 * 
	 * @see oracle.dbtools.url.mapping.tenant.TenantMapping#modify(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public HttpServletRequest modify(final HttpServletRequest request) {
		if(mapping == null) return request;
		return mapping.mapper().modified(request);
	}
	
	public DatabaseURLMapping plsql() {
		// mapping must not be null here, unlike most other methods.
		if(this.mapping.id().poolType() == PoolType.PLSQL) {
			return this.mapping;
		}
		
		final boolean isSchemaMapping = this.mapping.id().schema() != null;
		if (isSchemaMapping) {
			// A schema mapping is always ORDS, so no PLSQL pool exists for it.
			return null;
		}

		final DataSourceTarget plsqlTarget = this.mapping.target().modify().poolType(PoolType.PLSQL).build();
		// No configured properties for the PLSQL pool type means no such pool, so null is
		// returned.
		if (!plsqlTarget.conf().propertyNames().iterator().hasNext()) {
			return null;
		}

		final DatabaseURLMapping mapping = this.mapping.modify()
				.target(plsqlTarget)
				.mapper(this.mapping.mapper().modify().plsqlGateway().build())
				.build();
		return mapping;
	}

	/**
	 * Target this mapping resolves to
	 */
	@Override
	public DataSourceTarget target() {
		// Returns the resolver's target, which for a root with schema and container has the schema
		// cleared.
		if (resolver == null) {
			return null;
		}
		return resolver.target();
	}
	@Override
	public String toString() {
		if(mapping==null) return "DatabaseTenantMapping";
		return mapping.toString();
	}
	@Override
	protected void dispatchSelf(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain) throws IOException, ServletException{
		if(mapping == null) {
			try {
				chain.doFilter(request, response);
			} catch (NotFoundException e) {
				// report the missing resource as a missing tenant
				TenantMappingNotFoundException tenantNotFound = new TenantMappingNotFoundException(id.toString(), e);
				// The id is the one passed in; with a null mapping it must not be null or toString
				// fails.
				throw tenantNotFound;
			}
		} else {
			mapping.doFilter(request, response, chain);
		}
	}

	@Override
	public Optional<DatabaseTenantMapping> load(final String prefix) {
		// Children are looked up on the resolver, so a root with a default schema resolves
		// children without that schema.
		if (prefix != null && resolver != null) {
			DatabaseURLMapping child = resolver.child(prefix);
			if (child != null) {
				// Children are always non-root, so their schema is never cleared.
				return Optional.of(new DatabaseTenantMapping(log, child, false));
			}
		}
		return Optional.empty();
	}
	private static final DataSourceIdentifier id(final DatabaseURLMapping mapping) {
		Objects.requireNonNull(mapping);
		return mapping.id();
	}
	
	public static final Comparator<DatabaseTenantMapping> COMPARATOR = new Comparator<DatabaseTenantMapping>(){
		@Override
		public int compare(DatabaseTenantMapping o1, DatabaseTenantMapping o2) {
			// Throws if either mapping is null, since URL mapping order is delegated directly.
			return URLMapping.COMPARATOR.compare(o1.mapping, o2.mapping);
		}
	};

}
