/*
 * Models a named command-line option written with a "--" prefix that may or may not take a
 * following value. Instances are made only through the Builder returned by named, which sets the
 * name, description and argument flag. find scans a raw argument array and returns a Match pairing
 * the option with its value, which is null for flag options.
 */
package oracle.dbtools.cmdline;

import java.util.Optional;

import oracle.dbtools.plugin.api.i18n.Translatable;

public class GlobalOption {
	public static class Match {

		public String argument() {
			return argument;
		}

		public GlobalOption option() {
			return option;
		}

		/**
		 * The argument is null when the option takes no value.
		 */
		private Match(GlobalOption option, String argument) {
			this.option = option;
			this.argument = argument;
		}

		private final String argument;
		private final GlobalOption option;
	}

	public static class Builder {

		public GlobalOption build() {
			return new GlobalOption(name, description, hasArgument);
		}

		public Builder description(Translatable description) {
			this.description = description;
			return this;
		}

		public Builder hasArgument(boolean hasArgument) {
			this.hasArgument = hasArgument;
			return this;
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		/**
		 * hasArgument starts false and description null unless the builder methods set them.
		 */
		private Builder(String name) {
			this.name = name;
		}

		private Translatable description;
		private boolean hasArgument;
		private String name;
	}

	public Translatable description() {
		return description;
	}

	/**
	 * Example: {"--config", "/etc/x"} for an option named config with an argument gives a Match
	 * with "/etc/x". Names are compared exactly, so "--config=/etc/x" or "-config" do not match.
	 */
	public Optional<Match> find(String... args) {
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.startsWith(OPTION_PREFIX)) {
				String name = arg.substring(OPTION_PREFIX.length());
				if (name().equals(name)) {
					if (!hasArgument) {
						return Optional.of(new Match(this, null));
					}
					int argPos = i + 1;
					// If the option needs a value but is the last element, this occurrence is
					// skipped and scanning goes on, so an empty result can mean a missing value.
					if (argPos < args.length) {
						return Optional.of(new Match(this, args[argPos]));
					}
				}
			}
		}

		return Optional.empty();
	}

	public boolean hasArgument() {
		return hasArgument;
	}

	public String name() {
		return name;
	}

	@Override
	public String toString() {
		return "GlobalOption [name=" + name + ", hasArgument=" + hasArgument + "]";
	}

	public static Builder named(String name) {
		return new Builder(name);
	}

	private GlobalOption(String name, Translatable description, boolean hasArgument) {
		this.name = name;
		this.description = description;
		this.hasArgument = hasArgument;
	}

	private final Translatable description;
	private final boolean hasArgument;
	private final String name;

	private static final String OPTION_PREFIX = "--";
}
