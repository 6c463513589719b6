/*
 * Declares the OAuth module to the dependency injection framework. dependencies names the modules
 * that must be present, and types lists the classes this module contributes for injection.
 */
package oracle.dbtools.oauth;

import javax.inject.Named;

import oracle.dbtools.auth.AuthModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the OAuth token endpoints, their provider and settings, and the OAuth content.
 */
@Provides
@Named(OAuthModule.NAME)
public class OAuthModule implements DependencyInjectionModule {

  public static final String NAME = "oracle.dbtools.oauth";

  @Override
  public ModuleDependencies dependencies() {
    // The common, configuration, authentication, HTTP and JDBC modules it relies on.
    return DependencyInjectionModule.requires(CommonModule.class,
        ConfModule.class,
        AuthModule.class,
        HttpModule.class,
        JDBCCommonModule.class);
  }

  @Override
  public TypeReflections types() {
    // Eight classes are contributed, the authenticator among them; it is offered as an
    // Authenticator through its own @Provides.
    return DependencyInjectionModule.types(AccessTokensFactory.class,
        OAuthClientAuthenticator.class,
        OAuthProviderImpl.class,
        OAuthResources.class,
        OAuthSettings.class,
        OAuthTokenEndpoint.class,
        OAuthTokenResetEndpoint.class,
        Scopes.class);
  }
}
