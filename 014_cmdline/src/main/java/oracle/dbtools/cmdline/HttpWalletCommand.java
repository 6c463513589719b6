/*
 * Creates an auto-login wallet holding one HTTP credential for a host and writes it into a folder
 * named on the command line. execute reads the host, user and folder arguments and asks the
 * console for a password. It then stores either basic credentials or, when the token-endpoint
 * option is given, OAuth resource owner credentials together with that endpoint and a request
 * format. The password prompt is a shared template, and readPassword swaps its text to match the
 * credential kind.
 */
package oracle.dbtools.cmdline;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.inject.Inject;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.cmdline.io.CommandPrompt;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.web.client.OAuthCredential;

@Provides
@Command(name = "http-wallet",
	description = @TranslatableText(type = CommandMessages.class, id = "HTTP_WALLET"),
	options = {
		@Option(type = String.class, 
			name = "token-endpoint", 
			description = @TranslatableText(type = CommandMessages.class, id = "HTTP_WALLET_TOKEN_ENDPOINT")),
		@Option(type = String.class, 
			name = "request-format", 
			description = @TranslatableText(type = CommandMessages.class, id = "HTTP_WALLET_OAUTH_TOKEN_REQUEST_FORMAT")),
	},
	arguments = {
		@Argument(type = String.class, 
			name = "host", 
			description = @TranslatableText(type = CommandMessages.class, id = "HTTP_WALLET_HOST")),
		@Argument(type = String.class, 
			name = "user", 
			description = @TranslatableText(type = CommandMessages.class, id = "HTTP_WALLET_USER")),
		@Argument(type = String.class, 
			name = "wallet-folder", 
			description = @TranslatableText(type = CommandMessages.class, id = "HTTP_WALLET_FOLDER")),
	})
public class HttpWalletCommand implements CommandProvider {

	// The injected console is kept so that execute can prompt for the password.
	@Inject
	HttpWalletCommand(CommandConsole console) {
		this.console = console;
	}
	
	@Override
	public void execute(Map<String, Object> values) throws Exception {
		String host = (String)values.get("host");
		String user = (String)values.get("user");
		String walletFolder = (String) values.get("wallet-folder");
		String tokenEndpoint= (String) values.get("token-endpoint");
		// The request format is parsed up front but used only when a token endpoint is given; the
		// wallet builder receives its lowercased name.
		OAuthCredential.RequestPayloadFormat requestFormat = 
			OAuthCredential.RequestPayloadFormat.parse((String) values.get("request-format"));
		
		// The presence of the token-endpoint option alone selects the credential kind, so the
		// prompt text here and the builder branch below always agree.
		char[] password = readPassword(console, user, tokenEndpoint != null);
		Wallet.Builder builder = Wallet.builder();
		if (tokenEndpoint==null) {
			builder.setBasicCredentials(host, user, password);
		} else {
			builder.resourceOwnerCredentials(host, user, password, URIs.create(tokenEndpoint), requestFormat.toString().toLowerCase());
		}
		
		Wallet wallet = builder.build();
		
		final Path walletPath = Paths.get(walletFolder);
		Files.mkdirs(walletPath);
		// The wallet always goes into a file named cwallet.sso inside the folder, and the folder
		// is created first if needed.
		Path autoLoginWallet = walletPath.resolve("cwallet.sso");
		try (OutputStream out = Files.outputStream(autoLoginWallet)) {
			wallet.write(out);
		}
	}
	
	private final CommandConsole console;
	
	// Derives a one-off prompt from PASSWORD_PROMPT, changing only its text so that it names the
	// user, and returns the characters the console reads for it.
	private static char[] readPassword(CommandConsole console, String username, boolean isResourceOwnerCredentials) throws IOException {
		final CommandPrompt<char[]> prompt;
		if (isResourceOwnerCredentials)
			prompt = PASSWORD_PROMPT.modify().prompt(RESOURCE_OWNER_CREDENTIALS.using(username)).build();
		else
			prompt = PASSWORD_PROMPT.modify().prompt(HTTP_BASIC_CREDENTIALS.using(username)).build();
	
		return console.get(prompt).get();
	} 
	
	// This is declared before PASSWORD_PROMPT because that static initializer reads it; moving it
	// below would hand storedPassword a null message.
	private static final TranslatableMessage HTTP_BASIC_CREDENTIALS = CommandMessages.from("HTTP_WALLET_ENTER_BASIC_PASSWORD");
	
	private static final String HTTP_WALLET_PASSWORD_PROPERTY = "http.wallet.password";
	
	// A shared prompt template keyed by the password property name; readPassword replaces its text
	// on each call, so the basic-credentials text here serves only as the default.
	static final CommandPrompt<char[]> PASSWORD_PROMPT = 
			CommandPrompt.storedPassword(HTTP_WALLET_PASSWORD_PROPERTY, HTTP_BASIC_CREDENTIALS);
	
	private static final TranslatableMessage RESOURCE_OWNER_CREDENTIALS = CommandMessages.from("HTTP_WALLET_ENTER_OAUTH_PASSWORD");
}
