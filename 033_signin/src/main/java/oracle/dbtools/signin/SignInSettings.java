/*
 * Declares the configuration settings that sign-in reads, each bound to a public key name through
 * @Named. Their defaults are: token generation disabled with a ten-minute lifetime, token-exchange
 * redirect "/ords/admin/_sdw/", exchange JWT allowed age ten seconds, and redirect scope "origin".
 * Only the first three are built with modify().global(true). The class is abstract and has only
 * static members, so it serves purely as a holder for these declarations.
 */
package oracle.dbtools.signin;

import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class SignInSettings {	
	
	@Named( SignInSettings.GENERATE_ACCESS_TOKEN_ENABLED )
	private static final ConfigurationSetting _GENERATE_AUTH_CODE_ENABLED =
			ConfigurationSetting.setting( false ).modify( ).global( true ).build( );

	@Named( SignInSettings.GENERATE_ACCESS_TOKEN_LIFETIME )
	private static final ConfigurationSetting _GENERATE_AUTH_CODE_LIFETIME =
			ConfigurationSetting.setting( TimeDuration.parse("10m") ).modify( )
					 			  .global( true )
					 			  .build( );
	
	@Named( SignInSettings.TOKEN_EXCHANGE_REDIRECT_URL )
	private static final ConfigurationSetting _TOKEN_EXCHANGE_REDIRECT_URL =
			ConfigurationSetting.setting( "/ords/admin/_sdw/" ).modify( )
					 			  .global( true )
					 			  .build( );

	/**
	 * This age is injected into SignInExchangeTokenAuthenticator and passed to its JWT parser.
	 */
	@Named( SignInSettings.TOKEN_EXCHANGE_JWT_ALLOWED_AGE )
	private static final ConfigurationSetting _TOKEN_EXCHANGE_JWT_ALLOWED_AGE =
			ConfigurationSetting.setting( new TimeDuration( 10L, TimeUnit.SECONDS ) );

	/**
	 * Where sign-in may send the browser afterwards: "origin" (any path of this server, the
	 * default) or "tenant" (only paths under the context path).
	 */
	@Named( SignInSettings.REDIRECT_SCOPE )
	private static final ConfigurationSetting _REDIRECT_SCOPE =
			ConfigurationSetting.setting( "origin" );

	public static final String GENERATE_ACCESS_TOKEN_ENABLED = "security.generate.token.enabled";
	public static final String GENERATE_ACCESS_TOKEN_LIFETIME = "security.generate.token.lifetime";
	public static final String TOKEN_EXCHANGE_REDIRECT_URL = "security.token.exchange.redirectUrl";
	public static final String TOKEN_EXCHANGE_JWT_ALLOWED_AGE = "security.token.exchange.jwt.allowed.age";
	public static final String REDIRECT_SCOPE = "security.signin.redirectScope";

}
