/*
 * Runs one request through the request-scoped pipeline. service checks the context-path trailing
 * slash and fires requestStartup on every RequestLifecycle the application scope provides. It then
 * builds a child "requestBootstrap" scope holding the context's per-request values, the identity
 * domain and whatever each DependencyInjectionModule adds. The request carrying that scope goes
 * through the Filters chain, which ends in FilteredServlet; it fetches the Dispatcher from the
 * filtered request's scope. On the way out the bootstrap scope is closed first, then
 * requestTeardown fires.
 */
package oracle.dbtools.http.entrypoint;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.app.RequestLifecycle;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.auth.IdentityDomains;
import oracle.dbtools.http.filters.Filters;
import oracle.dbtools.http.forwarding.TrailingSlashes;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Entry point to the application dispatcher.
 */
@Provides
public class EntryPoint {
	private final Iterable<DependencyInjectionModule> modules;
	private final ServletRequests requests;
	private final TrailingSlashes trailingSlashes;

	@Inject
	EntryPoint(TrailingSlashes trailingSlashes, Iterable<DependencyInjectionModule> modules) {
		this.trailingSlashes = trailingSlashes;
		this.requests = ServletRequests.getInstance();
		this.modules = modules;
	}

	public void service(EntryPointContext context, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// check for slash on servlet context-path
		trailingSlashes.checkTrailingSlashOnContextPath(request);

		// The application scope is read back from the request, where EntryPointServlet attached
		// it. Startup and teardown each acquire the lifecycle providers from it afresh.
		final Services applicationScope = requests.services(request);
		requestStartup(applicationScope);
		try {
			// bootstrap the request scope
			final HttpServletRequest bootstrapped = bootstrapRequest(context, request, applicationScope);
			// Filters come from the bootstrapped scope, not the application scope, so
			// request-level bindings are visible to them.
			final Services bootstrappedScope = requests.services(bootstrapped);
			try {
				// acquire filters and propagate filtered requests to DispatchableServlet implementations
				final Filters filters = bootstrappedScope.acquire(Filters.class);
				filters.filter(new FilteredServlet(context.servletConfig(), requests), bootstrapped, response);
			} finally {
				bootstrappedScope.close();
			}

		} finally {
			requestTeardown(applicationScope);
		}
	}

	/**
	 * Creates a Services child-scope with request-only requirements in the request's services scope, attaches the scope to the request
	 */
	private HttpServletRequest bootstrapRequest(EntryPointContext context, HttpServletRequest request,
			Services applicationScope) {
		// Values go into the child builder in a fixed order: the context's values first, then the
		// identity domain, then each module in iteration order.
		final Services.Builder bootstrapScope = applicationScope.extend();

		context.inject(bootstrapScope);
		// the identity domain the request names, for the servlets that start a session in it
		bootstrapScope.set(IdentityDomain.class, IdentityDomains.instance().identityDomain(request));
		for (DependencyInjectionModule module : modules) {
			module.configureRequestScope(request, bootstrapScope);
		}

		final Services bootstrappedScope = bootstrapScope.build("requestBootstrap");
		// The returned request carries the new scope, and service uses it, not the incoming
		// request, for everything after bootstrapping.
		return requests.services(request, bootstrappedScope);
	}

	private void requestStartup(Services applicationScope) {
		for (final RequestLifecycle perRequest : applicationScope.acquireAll(PROVIDES_REQUEST_LIFECYCLE, true)) {
			perRequest.requestStartup();
		}
	}

	private void requestTeardown(Services applicationScope) {
		for (final RequestLifecycle perRequest : applicationScope.acquireAll(PROVIDES_REQUEST_LIFECYCLE, true)) {
			perRequest.requestTeardown();
		}
	}

	private static final TypeQualifier<RequestLifecycle> PROVIDES_REQUEST_LIFECYCLE = TypeQualifier
			.provides(RequestLifecycle.class);

	/**
	 * Terminal servlet handed to the filter chain. init and destroy do nothing. service casts to
	 * the HTTP types, so a filter passing non-HTTP objects would hit a ClassCastException.
	 */
	private static final class FilteredServlet implements Servlet {
		private final ServletConfig config;
		private final ServletRequests requests;

		FilteredServlet(ServletConfig config, ServletRequests requests) {
			this.config = config;
			this.requests = requests;
		}

		@Override
		public void destroy() {
			// nothing to do
		}

		@Override
		public ServletConfig getServletConfig() {
			return config;
		}

		@Override
		public String getServletInfo() {
			return getClass().getName();
		}

		@Override
		public void init(ServletConfig config) throws ServletException {
			// nothing to do
		}

		@Override
		public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
			final HttpServletRequest filteredRequest = (HttpServletRequest) req;
			final HttpServletResponse filteredResponse = (HttpServletResponse) res;

			// Dispatcher is looked up on each call from the scope of the request the filters pass
			// on. A filter that attaches another scope therefore changes where Dispatcher comes
			// from.
			final Services requestScope = requests.services(filteredRequest);
			final Dispatcher dispatcher = requestScope.acquire(Dispatcher.class);
			dispatcher.dispatch(getServletConfig(), filteredRequest, filteredResponse);
		}
	}
}
