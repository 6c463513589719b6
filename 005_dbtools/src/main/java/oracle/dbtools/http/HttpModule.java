/*
 * Declares the HTTP runtime as a dependency injection module. dependencies names the modules it
 * builds on, and types names the classes it contributes. Both methods only return values built by
 * DependencyInjectionModule's static helpers and read no fields, and the class holds no state
 * beyond its name constant. @Provides and @Named sit on the class itself, with @Named taking its
 * value from NAME.
 */
package oracle.dbtools.http;

import javax.inject.Named;

import oracle.dbtools.cache.CacheModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.http.auth.AuthenticationFilter;
import oracle.dbtools.http.auth.AuthorizationConstraintsDispatchHook;
import oracle.dbtools.http.auth.AuthorizationConstraintsProvider;
import oracle.dbtools.http.auth.AuthorizationDispatchHook;
import oracle.dbtools.http.auth.AuthorizationMappingsServlet;
import oracle.dbtools.http.auth.CurrentSessionServlet;
import oracle.dbtools.http.auth.ForceAuthFilter;
import oracle.dbtools.http.auth.IdentityDomains;
import oracle.dbtools.http.auth.RequestAuthorizationProvider;
import oracle.dbtools.http.auth.external.ExternalAccessValidationFilter;
import oracle.dbtools.http.auth.external.ExternalContainerSessions;
import oracle.dbtools.http.auth.external.ExternalSessionFilter;
import oracle.dbtools.http.auth.external.HttpHeaderSession;
import oracle.dbtools.http.cookies.HttpCookieHeaders;
import oracle.dbtools.http.cookies.HttpCookiesProvider;
import oracle.dbtools.http.cookies.auth.DefaultSessionCSRFFilter;
import oracle.dbtools.http.cookies.crypto.CryptoCookiesProvider;
import oracle.dbtools.http.cookies.messages.StatusMessagesProvider;
import oracle.dbtools.http.cookies.refresh.SessionCookieServlet;
import oracle.dbtools.http.cors.CORSDispatchHook;
import oracle.dbtools.http.cors.CORSPreflightFilter;
import oracle.dbtools.http.cors.CORSResponseFilter;
import oracle.dbtools.http.cors.CrossOriginRequests;
import oracle.dbtools.http.dispatch.AllServlets;
import oracle.dbtools.http.dispatch.DispatchableServletsChooser;
import oracle.dbtools.http.dispatch.PathTemplatesProvider;
import oracle.dbtools.http.dispatch.PrivilegeMappingsProvider;
import oracle.dbtools.http.dispatch.hooks.ContentTypeValidationDispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHooks;
import oracle.dbtools.http.dispatch.hooks.FrameOptionsDispatchHook;
import oracle.dbtools.http.dispatch.hooks.OptionsMethodDispatchHook;
import oracle.dbtools.http.dispatch.hooks.PaginationDispatchHook;
import oracle.dbtools.http.dispatch.hooks.PathValidationDispatchHook;
import oracle.dbtools.http.ecid.ECIDsProvider;
import oracle.dbtools.http.entrypoint.Dispatcher;
import oracle.dbtools.http.entrypoint.EntryPoint;
import oracle.dbtools.http.entrypoint.EntryPointServlet;
import oracle.dbtools.http.errors.ErrorPageFilter;
import oracle.dbtools.http.etags.EntityTagsProvider;
import oracle.dbtools.http.filters.AbsoluteLocationFilter;
import oracle.dbtools.http.filters.Filters;
import oracle.dbtools.http.forwarding.ForwardedRequestsProvider;
import oracle.dbtools.http.forwarding.ForwardingFailedFilter;
import oracle.dbtools.http.forwarding.ForwardingFilter;
import oracle.dbtools.http.forwarding.QueryFilteringRewrite;
import oracle.dbtools.http.forwarding.TrailingSlashes;
import oracle.dbtools.http.remote.validate.RemoteAuthorizationConstraintsDispatchHook;
import oracle.dbtools.http.remote.validate.RemoteHostValidationCaches;
import oracle.dbtools.http.remote.validate.RemoteValidationProvider;
import oracle.dbtools.http.resource.pagination.impl.PaginatedRequestsProvider;
import oracle.dbtools.http.resources.CompressionFilterProvider;
import oracle.dbtools.http.resources.HttpResourcesProvider;
import oracle.dbtools.http.routes.RoutePatternsProvider;
import oracle.dbtools.http.secure.ForceHttpsFilter;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.HttpRequestsBootstrap;
import oracle.dbtools.http.transport.TransportValidation;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Module for the HTTP runtime: the entry point servlet, dispatching, filters, authentication and
 * authorization, cookies, CORS and the other request processing types.
 */
@Provides
@Named(HttpModule.NAME)
public class HttpModule implements DependencyInjectionModule {
	public static final String NAME = "oracle.dbtools.http";

	/**
	 * Returns the required modules built by the interface's static requires helper.
	 */
	@Override
	public ModuleDependencies dependencies() {
		// Four modules: common, configuration, entry point and cache. They are passed as class
		// literals, so a module that is renamed or moved breaks compilation here rather than at
		// run time.
		return DependencyInjectionModule.requires(CommonModule.class, ConfModule.class, EntryPointModule.class, CacheModule.class);
	}

	/**
	 * Returns the contributed types built by the interface's static types helper from the class
	 * literals listed.
	 */
	@Override
	public TypeReflections types() {
		// DateFormatter and HttpSettings come first and need no import because they share this
		// package; every other entry is imported from a subpackage. The rest run roughly by
		// package: authentication and external sessions, cookies, CORS, dispatching and its hooks,
		// ECIDs, the entry point, errors, entity tags, filters, forwarding, remote validation,
		// pagination, resources, routes, forced HTTPS, servlet dependencies and bootstrapping, API
		// descriptions, servlet requests, and transport validation last. A class left out of this
		// list is not among the types the module returns.
		return DependencyInjectionModule.types(
				DateFormatter.class,
				HttpSettings.class,
				AuthenticationFilter.class,
				AuthorizationConstraintsDispatchHook.class,
				AuthorizationConstraintsProvider.class,
				AuthorizationDispatchHook.class,
				AuthorizationMappingsServlet.class,
				CurrentSessionServlet.class,
				ForceAuthFilter.class,
				IdentityDomains.class,
				RequestAuthorizationProvider.class,
				ExternalAccessValidationFilter.class,
				ExternalContainerSessions.class,
				ExternalSessionFilter.class,
				HttpHeaderSession.class,
				HttpCookieHeaders.class,
				HttpCookiesProvider.class,
				DefaultSessionCSRFFilter.class,
				CryptoCookiesProvider.class,
				StatusMessagesProvider.class,
				SessionCookieServlet.class,
				CORSDispatchHook.class,
				CORSPreflightFilter.class,
				CORSResponseFilter.class,
				CrossOriginRequests.class,
				AllServlets.class,
				DispatchableServletsChooser.class,
				PathTemplatesProvider.class,
				PrivilegeMappingsProvider.class,
				ContentTypeValidationDispatchHook.class,
				DispatchHooks.class,
				FrameOptionsDispatchHook.class,
				OptionsMethodDispatchHook.class,
				PaginationDispatchHook.class,
				PathValidationDispatchHook.class,
				ECIDsProvider.class,
				Dispatcher.class,
				EntryPoint.class,
				EntryPointServlet.class,
				ErrorPageFilter.class,
				EntityTagsProvider.class,
				AbsoluteLocationFilter.class,
				Filters.class,
				ForwardedRequestsProvider.class,
				ForwardingFailedFilter.class,
				ForwardingFilter.class,
				QueryFilteringRewrite.class,
				TrailingSlashes.class,
				RemoteAuthorizationConstraintsDispatchHook.class,
				RemoteHostValidationCaches.class,
				RemoteValidationProvider.class,
				PaginatedRequestsProvider.class,
				CompressionFilterProvider.class,
				HttpResourcesProvider.class,
				RoutePatternsProvider.class,
				ForceHttpsFilter.class,
				DispatchableServletDependencies.class,
				HttpRequestsBootstrap.class,
				APIDescriptions.class,
				ServletRequests.class,
				TransportValidation.class
				);
	}
}
