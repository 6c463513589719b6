/*
 * Holds the name constants and prebuilt GlobalOption instances for options shared by every
 * command. Each instance is published under @Named with its constant name through the class's
 * @Provides marker. Public accessors are given only for config, secrets and wallet. The private
 * constructor keeps the class from being instantiated.
 */
package oracle.dbtools.cmdline;

import javax.inject.Named;

import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class GlobalOptions {

	public static final String AUTOMATED = "automated";
	public static final String CONFIG = "config";
	public static final String DEBUG = "debug";
	public static final String HELP = "help";
	public static final String SECRETS = "secrets";
	public static final String TIMING = "timing";
	public static final String VERBOSE = "verbose";
	public static final String WALLET = "wallet";

	public static GlobalOption config() {
		return _CONFIG;
	}

	public static GlobalOption secrets() {
		return _SECRETS;
	}

	public static GlobalOption wallet() {
		return _WALLET;
	}

	private GlobalOptions() {
	};

	/**
	 * The product name is read once at class load and placed in the config, timing and verbose
	 * descriptions.
	 */
	private static final String __PRODUCT = Version.INSTANCE.getProductName();

	/**
	 * config, secrets and wallet take a following value; debug, help, timing and verbose are
	 * flags.
	 */
	@Named(value = CONFIG)
	private static final GlobalOption _CONFIG = GlobalOption.named(CONFIG)
			.description(CommandMessages.from("CONFIG_OPTION", __PRODUCT)).hasArgument(true).build();

	@Named(value = DEBUG)
 	private static final GlobalOption _DEBUG = GlobalOption.named(DEBUG)
			.description(CommandMessages.from("DEBUG_OPTION", "--"+VERBOSE)).hasArgument(false).build();

	@Named(value = HELP)
	private static final GlobalOption _HELP = GlobalOption.named(HELP)
			.description(CommandMessages.from("HELP_OPTION")).hasArgument(false).build();

	@Named(value = SECRETS)
	private static final GlobalOption _SECRETS = GlobalOption.named(SECRETS)
			.description(CommandMessages.from("SECRETS_OPTION")).hasArgument(true).build();
	
	@Named(value = TIMING)
 	private static final GlobalOption _TIMING = GlobalOption.named(TIMING)
 			.description(CommandMessages.from("TIMING_OPTION", __PRODUCT)).hasArgument(false).build();
 
	@Named(value = VERBOSE)
 	private static final GlobalOption _VERBOSE = GlobalOption.named(VERBOSE)
 			.description(CommandMessages.from("VERBOSE_OPTION", __PRODUCT)).hasArgument(false).build();
	
	@Named(value = WALLET)
	private static final GlobalOption _WALLET = GlobalOption.named(WALLET)
			.description(CommandMessages.from("WALLET_OPTION")).hasArgument(true).build();
}
