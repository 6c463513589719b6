/*
 * Registers the authentication module for dependency injection, stating that it needs the common
 * module and listing the classes it contributes.
 */
package oracle.dbtools.auth;

import javax.inject.Named;

import oracle.dbtools.auth.container.legacy.LegacyContainerAuthenticatorService;
import oracle.dbtools.auth.crypto.CryptoKeysConfiguration;
import oracle.dbtools.auth.crypto.CryptoMessagesProvider;
import oracle.dbtools.auth.crypto.CryptoProvider;
import oracle.dbtools.auth.crypto.FallbackCryptoKeys;
import oracle.dbtools.auth.privileges.PrivilegeConstraintsProvider;
import oracle.dbtools.auth.privileges.PrivilegeSetsProvider;
import oracle.dbtools.auth.privileges.builtin.BuiltInPrivilegesProvider;
import oracle.dbtools.auth.roles.FileRoleMappings;
import oracle.dbtools.auth.sessions.SessionsProvider;
import oracle.dbtools.auth.sessions.crypto.CryptoSessions;
import oracle.dbtools.auth.sessions.node.NodeSecurityTokens;
import oracle.dbtools.auth.settings.AuthSettings;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The authentication types offered for injection: principals, role mappings, crypto keys and
 * messages, sessions and the built-in privileges.
 */
@Provides
@Named(AuthModule.NAME)
public class AuthModule implements DependencyInjectionModule {

	public static final String NAME = "oracle.dbtools.auth";

	@Override
	public ModuleDependencies dependencies() {
		// Declares that this module requires CommonModule.
		return DependencyInjectionModule.requires(CommonModule.class);
	}

	@Override
	public TypeReflections types() {
		// Each of these fifteen classes is offered to the injection container; a type left out of
		// this list is not provided by this module.
		return DependencyInjectionModule.types(
				Authenticators.class,
				AuthSettings.class,
				BuiltInPrivilegesProvider.class,
				CryptoKeysConfiguration.class,
				CryptoMessagesProvider.class,
				CryptoProvider.class,
				CryptoSessions.class,
				FallbackCryptoKeys.class,
				FileRoleMappings.class,
				LegacyContainerAuthenticatorService.class,
				NodeSecurityTokens.class,
				PrivilegeConstraintsProvider.class,
				PrivilegeSetsProvider.class,
				RoleBasedPrincipalsProvider.class,
				SessionsProvider.class
				);
	}
}
