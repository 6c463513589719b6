/*
 * Declares the sign-in dependency-injection module: its registered name, the five modules it
 * needs, and the thirteen classes it makes available for injection. The framework reads these two
 * methods to order module loading and to discover the classes.
 */
package oracle.dbtools.signin;

import javax.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.RESTfulServicesModule;

@Provides	
@Named(SignInModule.NAME)
public class SignInModule implements DependencyInjectionModule {

	public static final String NAME = "oracle.dbtools.signin";

	public SignInModule() {
		super();
	}

	@Override
	public ModuleDependencies dependencies() {
		// These modules must be loaded for this one's classes to have their injected
		// collaborators, such as configuration, HTTP cookies and route patterns.
		return DependencyInjectionModule.requires(CommonModule.class, ConfModule.class, HttpModule.class, RESTfulServicesModule.class, EntryPointModule.class);
	}

    /**
     * The types in this module which can be discovered by other modules for injection.
     */
	@Override
	public TypeReflections types() {
		// A class in this package that needs injection but is absent from this list will not be
		// discovered through this module.
		return DependencyInjectionModule.types(
		    AccessTokenPayloads.class,
		    CloudIdentity.class,
		    GenerateAccessToken.class,
		    SDWLandingServlet.class,
		    SignedOutForm.class,
		    SignInCheck.class,
		    SignInExchange.class,
		    SignInExchangeTokenAuthenticator.class,
		    SignInFlow.class,
		    SignInForm.class,
		    SignInSessionAuthenticator.class,
		    SignInSettings.class,
		    SignInTokenEndpoint.class);
	}
}
