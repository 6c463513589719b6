/*
 * Loads a configuration from a remote server and exposes it, together with the links the server
 * advertises for host lookup and request validation. The constructor first checks that the wallet,
 * if given, holds credentials for the server host. It then fetches configurationUri once under a
 * random ECID and reads the JSON body into conf, searchLink and validateLink. Configuration reads
 * go to conf. mapHost and validate build WebRequests from the stored links through the same
 * client, and getRemoteValidationIndentifier derives a key from an incoming servlet request.
 */
package oracle.dbtools.conf.remote;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.web.client.WebClient;
import oracle.dbtools.web.client.WebClients;
import oracle.dbtools.web.client.WebRequest;
import oracle.dbtools.web.client.WebResponse;

public class RemoteConfiguration implements Configuration {

	/**
	 * Settings from the server with any overrides applied; null when no WebClients were given.
	 */
	private final Configuration conf;
	private final Hyperlink searchLink;
	private final WebClient client;
	/**
	 * Parsed from config.url.connection.timeout and config.url.read.timeout in the fetched
	 * settings; null when the key is absent, and then mapHost leaves the request's own defaults.
	 */
	private final TimeDuration connectionTimeout;
	private final TimeDuration readTimeout;
	private final Hyperlink validateLink;
	
	private static final String CONFIG_URL_READ_TIMEOUT = "config.url.read.timeout";
	private static final String CONFIG_URL_CONNECTION_TIMEOUT = "config.url.connection.timeout";
	/**
	 * Wallet key prefixes, each completed with the host name of the configuration server, so for
	 * host h the client id key is "oauth:client_id:h".
	 */
	private static final String  OATH_TOKEN_ENDPOINT="oath:token_endpoint:";
	private static final String OAUTH_CLIENT_ID ="oauth:client_id:";
	private static final String OAUTH_CLIENT_SECRET ="oauth:client_secret:";
	private static final String OAUTH_GRANT_TYPE="oauth:grant_type:";
	private static final String OAUTH_GRANT_TYPE_CLIENT_CREDENTIALS="client_credentials";
	private static final String OAUTH_GRANT_TYPE_PASSWORD="password";
	private static final String OAUTH_PASSWORD="oauth:password:";
	private static final String OAUTH_USERNAME="oauth:username:";
	
	public RemoteConfiguration(final Log log, final WebClients webClients, final URI configurationUri,
			final Wallet wallet, final Map<String, String> overrides) throws IOException {

		final URI base = configurationUri.resolve("/");
		if (wallet!=null)
			validateWallet(wallet, base, overrides!=null?overrides.get("config.wallet"):null);
		final Hyperlink searchLink;
		final Hyperlink validateLink;
		final Configuration conf;
		final WebClient client;
		if(webClients!=null) {
			client = webClients.client(base, wallet);
			final WebRequest request = client.request(configurationUri).ecid(Identifiers.randomIdentifier()).build();
			try {
				final WebResponse response = request.call();
				// 401 and 403 become RemoteConfigurationAuthenticationException; every other
				// status except 200, including other 2xx codes such as 204, becomes
				// RemoteConfigurationException carrying the response.
				if (HttpURLConnection.HTTP_OK != response.status()){
					switch(response.status()) {
					case HttpURLConnection.HTTP_UNAUTHORIZED: 
					case HttpURLConnection.HTTP_FORBIDDEN:
						throw new RemoteConfigurationAuthenticationException(response);
					default:
						throw new RemoteConfigurationException(response);
					}
				}


				// The body stream is closed by try-with-resources once parsed; overrides are
				// merged in endpoint.conf, so conf already reflects them.
				try (final InputStream content = response.body()) {
					final RemoteConfigurationReader reader = new RemoteConfigurationReader();
					final RemoteConfigurationEndpoint endpoint = reader.readCentralEndpoint(content);					
					conf = endpoint.conf(overrides);
					searchLink = endpoint.searchLink();
					validateLink = endpoint.validateLink();
				}
			}catch(SocketTimeoutException se) {
				throw new RemoteConfigurationException(request, se);
			} 
		}else {
			// Without WebClients nothing is fetched, and conf, client and both links stay null.
			client = null;
			conf=null;
			searchLink=null;
			validateLink=null;
		}	
		this.conf = conf;
		this.searchLink = searchLink;
		this.client = client;
		this.validateLink = validateLink;
		// timeout reads this.conf, so both timeouts must be computed after it is assigned; with
		// conf null both are null.
		connectionTimeout = timeout(CONFIG_URL_CONNECTION_TIMEOUT);
		readTimeout = timeout(CONFIG_URL_READ_TIMEOUT);
		
				}
	
	
	@Override
	public boolean equals(final Object obj) {
		return conf.equals(obj);
	}

	@Override
	public String get(final String name) {
         return conf.get(name);
	}
	
	@Override
	public String get(final String name, final String defaultValue) {
		return conf.get(name, defaultValue);
	}
	@Override
	public String getPassword(final String name) {
		return conf.getPassword(name);
	}
	/**
	 * Returns null when the server advertised no validate link; otherwise pairs the parameters
	 * taken from the request with the ECID stored on it.
	 */
	public RemoteValidationIdentifierImpl getRemoteValidationIndentifier(HttpServletRequest request) {
		if (validateLink == null)
			return null;
		return new RemoteValidationIdentifierImpl(getValidationParameters(validateLink, request), getECID(request));
	}
	
	/**
	 * A request without this attribute gives a null ECID.
	 */
	private ECID getECID(HttpServletRequest request) {
		final String ECID_ATTRIBUTE_NAME = "oracle.dbtools.http.ecid";
		return ((ECID)request.getAttribute(ECID_ATTRIBUTE_NAME));
	}
	@Override
	public int hashCode() {
		return conf.hashCode();
	}
	
	/**
	 * Returns null for a null host or when no search link was advertised; otherwise fills the
	 * link's host parameter and applies only the timeouts that were configured.
	 */
	public WebRequest mapHost(final String host) throws IOException {
		if (host == null)
			return null;
		if (searchLink == null)
			return null;
		
		final Hyperlink concrete = searchLink.encode("host", host);
		final WebRequest.Builder request = client.request(concrete);
		if (connectionTimeout != null) {
			request.connectionTimeout(connectionTimeout);
		}
		
		if (readTimeout != null) {
			request.readTimeout(readTimeout);
		}
		
		return request.build();
	}
	
	@Override
	public Iterable<String> propertyNames() {
		return conf.propertyNames();
	}
	
	/**
	 * Returns null without a validate link; unlike mapHost, no configured timeouts are set on this
	 * request.
	 */
	public WebRequest validate(Map<String, String> parameters) throws IOException{
		if (validateLink == null)
			return null;
		final Hyperlink concrete = validateLink.encode(parameters);
		final WebRequest.Builder request = client.request(concrete);
		return request.build();
	}
	
	
	public Hyperlink validateLink() {
		return validateLink;
	}
	
	Hyperlink searchLink() {
		return searchLink;
	}
	
	
	/**
	 * For a templated link, each template parameter named "host" takes the request's server name,
	 * and any other parameter takes the same-named request header, or "" when it is absent. For
	 * parameters [host, x-tenant] and a request to server db1 without that header, the map is
	 * {host=db1, x-tenant=}. A link that is not templated yields an empty map.
	 */
	private Map<String, String> getValidationParameters(Hyperlink validateLink, HttpServletRequest request) {

		List<String> parameterNames = Collections.emptyList();
		if (validateLink.templated()) {
			Template template = new Template(validateLink.href());
			parameterNames = template.parameters();

		} 

		Map<String, String> validationParameters = new HashMap<>();

		for (String parameterName : parameterNames) {
			String parameterHeaderValue;
			if (parameterName.equals("host")) {
				parameterHeaderValue = request.getServerName();
				validationParameters.put(parameterName, parameterHeaderValue);
			} else {
				parameterHeaderValue = request.getHeader(parameterName);
				validationParameters.put(parameterName, (parameterHeaderValue == null ? "" : parameterHeaderValue));
			}
		}
		return validationParameters;
	}
	
	private TimeDuration timeout(String name) {
		// Gives null when conf is null or the key is missing; otherwise TimeDuration.parse decides
		// the accepted format.
		return conf!=null && conf.get(name)!=null?TimeDuration.parse(conf.get(name)):null;
	}
	
	/**
	 * Accepts the wallet if it has basic credentials for the host. Otherwise hasOAuthCredentials
	 * must hold, or the oath:token_endpoint: key is reported missing. An explicit
	 * oauth:grant_type: entry then picks the checks; without one, the presence of a username key
	 * picks them.
	 */
	private void validateWallet(final Wallet wallet, final URI configHost, final String configWalletPath) throws WalletException, ConfigurationWalletException{

		if ((wallet==null) && (configHost==null)) return;
		
		//Check for basic credentials
		if (wallet.getBasicCredentials(configHost)!=null) return;
		
		    //Check for oauth
			if (!wallet.hasOAuthCredentials(configHost)) {
				throw new ConfigurationWalletException(configWalletPath, OATH_TOKEN_ENDPOINT + configHost.getHost());
			}
			
			//get grant type
			final String grant_type_key = OAUTH_GRANT_TYPE + configHost.getHost();
			
			if (wallet.contains(grant_type_key)) {
				validateWalletExplicitGrantType(wallet, configHost, configWalletPath, grant_type_key);
			}else {
				validateWalletImplicitGrantType(wallet, configHost, configWalletPath);
			}
	}
	
	/**
	 * Both the client id key and the secret key are required, checked in that order; the first one
	 * missing is named in the exception.
	 */
	private void validateWalletClientCredentials(final Wallet wallet, final URI configHost, final String configWalletPath) throws ConfigurationWalletException{
		//Check for client id and secret
		final String client_id_key = OAUTH_CLIENT_ID + configHost.getHost();
		if (!wallet.contains(client_id_key)) {
			throw new ConfigurationWalletException(configWalletPath, client_id_key);
		}
		final String client_secret_key = OAUTH_CLIENT_SECRET + configHost.getHost();
		if (!wallet.contains(client_secret_key)) {
			throw new ConfigurationWalletException(configWalletPath,client_secret_key);
		}
	}
	
	
	private void validateWalletExplicitGrantType(final Wallet wallet, final URI configHost, final String configWalletPath, final String grant_type_key) throws WalletException, ConfigurationWalletException {

		// The match is exact and case-sensitive, so a stored "Password" is rejected and its value
		// appears in the message.
		String grant_type =String.valueOf(wallet.getSecret(grant_type_key));
		if (grant_type.equals(OAUTH_GRANT_TYPE_CLIENT_CREDENTIALS)) {
			validateWalletClientCredentials(wallet, configHost, configWalletPath);
		}else if (grant_type.equals(OAUTH_GRANT_TYPE_PASSWORD)) { 
			validateWalletPassword(wallet, configHost, configWalletPath);
		}else {
			throw new ConfigurationWalletException(configWalletPath, grant_type_key, grant_type);
		}
	}
	
	/**
	 * With no explicit grant type, a username key implies the password grant and its absence
	 * implies client credentials.
	 */
	private void validateWalletImplicitGrantType(final Wallet wallet, final URI configHost, final String configWalletPath) throws ConfigurationWalletException {
		final String username_key = OAUTH_USERNAME + configHost.getHost();
		if (!wallet.contains(username_key)) {
			validateWalletClientCredentials(wallet, configHost, configWalletPath);
		}else {
			validateWalletPassword(wallet, configHost, configWalletPath);
		}
	}
	/**
	 * The username key and the password key are both required, checked in that order.
	 */
	private void validateWalletPassword(final Wallet wallet, final URI configHost, final String configWalletPath) throws ConfigurationWalletException {
		//Check for user field
		final String username_key = OAUTH_USERNAME + configHost.getHost();
		if (!wallet.contains(username_key)) {
			throw new ConfigurationWalletException(configWalletPath, username_key);
		}
		final String password_key = OAUTH_PASSWORD+ configHost.getHost();
		if (!wallet.contains(password_key)) {
			throw new ConfigurationWalletException(configWalletPath, password_key);
		}
	}
}
