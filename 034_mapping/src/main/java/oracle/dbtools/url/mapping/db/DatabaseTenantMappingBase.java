/*
 * Routes servlet requests through a tree of tenant mappings keyed by the first path segment of the
 * request. Both doFilter and resolve first apply modify, read the first segment, and look it up in
 * the children cache, whose entries come from the subclass's load. On a hit the request goes to
 * that child; otherwise this mapping handles it itself. The dispatcher is given refresh, which
 * asks the cache to refresh the entry for the request's first segment, passing in the existing
 * child. Subclasses supply databaseMapping and load, and may override modify and dispatchSelf.
 */
package oracle.dbtools.url.mapping.db;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.util.RequestPathSegments;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCache;
import oracle.dbtools.url.mapping.tenant.TenantMappingDispatcher;

public abstract class DatabaseTenantMappingBase implements TenantMapping {

	protected final transient TenantMappingCache<String, DatabaseTenantMapping> children;
	protected final transient TenantMappingDispatcher<DatabaseTenantMapping> dispatcher;
	protected final transient Log log;

	protected DatabaseTenantMappingBase(final Log log) {
		this.log = log;
		// Child mappings are cached per first path segment; a missing entry is filled by calling
		// load with that segment.
		this.children = new TenantMappingCache<String, DatabaseTenantMapping>(log, this::load);
		this.dispatcher = new TenantMappingDispatcher<DatabaseTenantMapping>(log, this::refresh);
	}

	public abstract DatabaseURLMapping databaseMapping();

	/**
	 * Dispatches to the child mapping for the first path segment, if any,
	 * otherwise handles the request with this mapping.
	 */
	@Override
	public void doFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain)
			throws IOException, ServletException {
		final HttpServletRequest modified = modify(request);
		final String prefix = RequestPathSegments.firstSegment(modified);
		// A request with no first segment never consults the cache and falls through to this
		// mapping.
		final Optional<DatabaseTenantMapping> child = prefix == null ? Optional.empty() : children.mapping(prefix,true);
		if (child.isPresent()) {
			dispatchChild(child.get(), modified, response, chain);
		} else {
			// The original, unmodified request is passed here, while a child receives the modified
			// one.
			dispatchSelf(request, response, chain);
		}
	}

	/**
	 * Resolves the database mapping for the request, preferring a child mapping
	 * for the first path segment.
	 */
	public DatabaseURLMapping resolve(final HttpServletRequest request) throws IOException {
		final HttpServletRequest modified = modify(request);
		final String prefix = RequestPathSegments.firstSegment(modified);
		if (prefix != null) {
			final Optional<DatabaseTenantMapping> child = children.mapping(prefix, true);
			if (child.isPresent()) {
				final DatabaseTenantMapping c = child.get();
				if (c instanceof DatabaseTenantMappingBase) {
					// The recursion passes the already-modified request, so the child applies its
					// own modify on top of this one's.
					return ((DatabaseTenantMappingBase) c).resolve(modified);
				}
			}
		}
		final DatabaseURLMapping self = databaseMapping();
		if (self == null) {
			// With no database mapping of its own the result is null.
			return self;
		}
		// The default normalize in DatabaseURLMapping returns the mapping unchanged.
		return self.normalize(request);
	}

	/**
	 * DatabaseTenantMapping overrides this to return its resolver's target instead.
	 */
	public DataSourceTarget target() {
		DatabaseURLMapping mapping = databaseMapping();
		if (mapping == null) {
			return null;
		}
		return mapping.target();
	}

	protected final TenantMappingDispatcher<DatabaseTenantMapping> dispatcher() {
		return dispatcher;
	}

	protected void dispatchSelf(final HttpServletRequest request, final HttpServletResponse response,
			final FilterChain chain) throws IOException, ServletException {
		chain.doFilter(request, response);
	}

	protected abstract Optional<DatabaseTenantMapping> load(final String prefix);

	protected HttpServletRequest modify(final HttpServletRequest request) {
		return request;
	}

	private void dispatchChild(final DatabaseTenantMapping child, final HttpServletRequest request,
			final HttpServletResponse response, final FilterChain chain) throws IOException, ServletException {
		dispatcher.dispatch(child, request, response, chain);
	}

	private final Optional<DatabaseTenantMapping> refresh(final HttpServletRequest request,
			final DatabaseTenantMapping existing) {
		final String prefix = RequestPathSegments.firstSegment(request);
		return children.refresh(prefix, existing);
	}

}
