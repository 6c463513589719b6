/*
 * Declares the dependency-injection module named after this package. It lists the modules this one
 * requires and the classes whose injectable types it contributes. dependencies names nine modules,
 * among them the common, configuration, HTTP, JDBC, auth, OAuth and PL/SQL gateway modules. types
 * registers twelve classes: the APEX authentication and session verification classes, the OAuth
 * token servlet and client authenticator, and this package's servlets, lifecycle, resources and
 * settings.
 */
package oracle.dbtools.rt;

import javax.inject.Named;

import oracle.dbtools.apex.PLSQLGatewayModule;
import oracle.dbtools.auth.AuthModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.oauth.OAuthModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.RESTfulServicesModule;
import oracle.dbtools.rt.authentication.apex.ApexAuthentication;
import oracle.dbtools.rt.authentication.apex.ApexAuthenticator;
import oracle.dbtools.rt.authentication.apex.ApexSessionQueryRewriteFilter;
import oracle.dbtools.rt.authentication.apex.ApexSessionVerifier;
import oracle.dbtools.rt.authentication.apex.LegacyApexSessionVerifier;
import oracle.dbtools.rt.oauth.ResourceTemplatesOAuthClientAuthenticator;
import oracle.dbtools.rt.oauth.ResourceTemplatesOAuthTokenServlet;

/**
 * Module for the RESTful Services.
 *
 */
@Provides
@Named(ResourceTemplatesModule.NAME)
public class ResourceTemplatesModule implements DependencyInjectionModule {
	public static final String NAME = "oracle.dbtools.rt"; //$NON-NLS-1$

	@Override
	public ModuleDependencies dependencies() {
		// Each listed module must be resolvable for this module's dependencies to be met.
		return DependencyInjectionModule.requires(
				CommonModule.class,
				ConfModule.class,
				EntryPointModule.class,
				AuthModule.class,
				OAuthModule.class,
				PLSQLGatewayModule.class,
				HttpModule.class,
				JDBCCommonModule.class,
				RESTfulServicesModule.class
				);
	}

	@Override
	public TypeReflections types() {
		// Only the classes listed here are contributed as types by this module; a new injectable
		// class in this module must be added to be registered.
		return DependencyInjectionModule.types(
				ApexAuthentication.class,
				ApexAuthenticator.class,
				ApexSessionQueryRewriteFilter.class,
				ApexSessionVerifier.class,
				LegacyApexSessionVerifier.class,
				ResourceTemplatesOAuthClientAuthenticator.class,
				ResourceTemplatesOAuthTokenServlet.class,
				ApexStaticResourcesServlet.class,
				ResourceTemplatesLifecycle.class,
				ResourceTemplatesResources.class,
				ResourceTemplatesServlet.class,
				ResourceTemplatesSettings.class
				);
	}
}
