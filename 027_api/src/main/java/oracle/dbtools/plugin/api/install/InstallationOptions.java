package oracle.dbtools.plugin.api.install;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Lists the command-line, non-interactive options for an installation.
 */
public final class InstallationOptions {

	/**
	 * Gets the options for this installation.
	 * 
	 * @return
	 */
	public Map<String,Option> getOptions() {
		return options;
	}
	
	/**
	 * The installation option details.
	 */
	public static class Option {
		/**
		 * Constructs an option from the given details.
		 * 
		 * @param description
		 * @param secure
		 * @param type
		 */
		public Option(Translatable description, boolean secure, Class<?> type) {
			this.description = description;
			this.secure = secure;
			// A null type falls back to String, so getType never returns null. The field
			// initializer is overwritten here in every case.
			this.type = type == null ? String.class : type;
		}
		
		/**
		 * The installation option.
		 * @return
		 */
		public Translatable getDescription() {
			return description;
		}
		/**
		 * {@code true} if this is a secure context item, such as a password
		 * @return {@code true} if this is a secure option
		 */
		public boolean isSecure() {
			return secure;
		}
		/**
		 * The expected value for this option, will default to {@link String} if unspecified.
		 * @return
		 */
		public Class<?> getType() {
			return type;
		}
		/**
		 * Whether this is a secure option, such as a password.
		 */
		private final boolean secure;
		
		private final Translatable description;

		/**
		 * This default is always replaced by the constructor, which is the only place the field is
		 * set.
		 */
		private Class<?> type = String.class;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InstallationOptions other = (InstallationOptions) obj;
		// Equality rests on the option map alone. Option does not override equals, so two
		// instances match only if they hold the same Option objects.
		return Objects.equals(options, other.options);
	}

	@Override
	public int hashCode() {
		return Objects.hash(options);
	}

	/**
	 * A new {@link Builder}.
	 * @return
	 */
	public static Builder builder() {
		return new Builder();
	}
	
	/**
	 * Installation option builder.
	 */
	public static class Builder {
		
		/**
		 * Adds the given item.
		 * By default will be considered not {@link Option#secure secure} and of {@link Option#type type} {@code String}.
		 * @param name
		 * @param description
		 * @return
		 */
		public Builder option(String name, Translatable description) {
			return option(name, description, false, String.class);
		}
		/**
		 * Adds the given item.
		 * By default it is expected to be {@link Option#type type} {@code String}.
		 * 
		 * @param name
		 * @param description
		 * @param secure
		 * @return
		 */
		public Builder option(String name, Translatable description, boolean secure) {
			 return option(name, description, secure, String.class);
		}
		/**
		 * Adds the given item.
		 * By default will be considered not {@link Option#secure secure}.
		 * 
		 * @param name
		 * @param description
		 * @param type
		 * @return
		 */
		public Builder option(String name, Translatable description, Class<?> type) {
			return option(name, description, false, type);
		}
		/**
		 * Adds the given item
		 * 
		 * @param name
		 * @param description
		 * @param secure
		 * @param type
		 * @return
		 */
		public Builder option(String name, Translatable description, boolean secure, Class<?> type) {
			Option opt = new Option(description, secure, type);
			// Keyed by name, so adding a name twice keeps the later option. The LinkedHashMap
			// keeps the first insertion position, so order follows first addition.
			this.options.put(name, opt);
			return this;
		}

		/**
		 * Builds and returns the installation options.
		 * @return
		 */
		public InstallationOptions build() {
			// The builder's map is handed over as is, not copied. Further option calls on the same
			// builder therefore change options already built.
			return new InstallationOptions(options);
		}

		Map<String, Option> options = new LinkedHashMap<>(10);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		for (Iterator<String> i = options.keySet().iterator(); i.hasNext();) {
			String name = i.next();
			Option option = this.options.get(name);
			// The "InstallationOptions" prefix is repeated for every option. There is no separator
			// between the name and the description, and an empty map gives an empty string.
			builder.append("InstallationOptions");
			builder.append("  ");
			builder.append("[name=");
			builder.append(name);
			// A null description throws a NullPointerException here, since the Option constructor
			// does not reject null.
			builder.append(option.getDescription().toString());
			builder.append(" [secure=");
			builder.append(option.isSecure());
			builder.append(", type=");
			builder.append(option.getType());
			builder.append("]");
		}
		return builder.toString();
	}

	/**
	 * Initializes an instance based on a Builder's state.
	 * @param options
	 */
	private InstallationOptions(Map<String, Option> options) {
		this.options = options;
	}
	
	private final Map<String,Option> options;
}
