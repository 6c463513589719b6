package oracle.dbtools.plugin.api.conf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Named;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Describes a configuration setting: the type of its value, its default, whether it is global
 * (not per pool) and whether it is secret. A setting is published by a static field named with
 * {@link Named} the setting's name.
 */
public final class ConfigurationSetting {

	/**
	 * Builds a {@link ConfigurationSetting}.
	 */
	public static final class Builder {
		private Builder() {
		}

		/**
		 * Copies every field, so modify() starts from this setting's values; the copied type is
		 * the resolved one and is never null.
		 */
		private Builder(ConfigurationSetting from) {
			this.type = from.type;
			this.defaultValue = from.defaultValue;
			this.description = from.description;
			this.global = from.global;
			this.secure = from.secure;
		}

		public ConfigurationSetting build() {
			// Builder fields left unset reach the constructor as null or false.
			return new ConfigurationSetting(type, defaultValue, description, global, secure);
		}

		/** Sets the default value; the type follows it unless set. */
		public Builder defaultValue(Object defaultValue) {
			// With the type left unset, the default's class becomes the type: a default of 10
			// makes an Integer setting.
			this.defaultValue = defaultValue;
			return this;
		}

		public Builder description(Translatable description) {
			this.description = description;
			return this;
		}

		public Builder global(boolean global) {
			this.global = global;
			return this;
		}

		public Builder secure(boolean secure) {
			this.secure = secure;
			return this;
		}

		public Builder type(Class<?> type) {
			this.type = type;
			return this;
		}

		private Object defaultValue;
		private Translatable description;
		private boolean global;
		private boolean secure;
		private Class<?> type;
	}

	private ConfigurationSetting(Class<?> type, Object defaultValue, Translatable description, boolean global,
			boolean secure) {
		// An explicit type wins, then the default's class, then String, so setting() alone gives a
		// String setting with no default.
		this.type = type != null ? type : defaultValue != null ? defaultValue.getClass() : String.class;
		this.defaultValue = defaultValue;
		this.description = description;
		this.global = global;
		this.secure = secure;
	}

	/**
	 * Starts a String setting with no default.
	 */
	public static Builder setting() {
		return new Builder();
	}

	/**
	 * A setting of the default value's type with that default.
	 */
	public static <T> ConfigurationSetting setting(T defaultValue) {
		return setting().defaultValue(defaultValue).build();
	}

	/**
	 * A setting of the given type with that default.
	 */
	public static <T> ConfigurationSetting setting(Class<T> type, T defaultValue) {
		// The type is given separately, so even a null default leaves the setting with a type.
		return setting().type(type).defaultValue(defaultValue).build();
	}

	/**
	 * A setting of the default value's type with that default and description.
	 */
	public static <T> ConfigurationSetting setting(T defaultValue, Translatable description) {
		return setting().defaultValue(defaultValue).description(description).build();
	}

	/**
	 * The settings published by the static {@link Named} fields of the type, by name.
	 */
	public static Map<String, ConfigurationSetting> settings(Class<?> type) {
		// LinkedHashMap keeps the fields in the order getDeclaredFields returns them, an order
		// that Java does not fix.
		final Map<String, ConfigurationSetting> settings = new LinkedHashMap<>();
		for (Field field : type.getDeclaredFields()) {
			final Named named = field.getAnnotation(Named.class);
			// Only static fields of this class's exact type count; instance fields and inherited
			// fields are skipped.
			if (named != null && Modifier.isStatic(field.getModifiers())
					&& ConfigurationSetting.class == field.getType()) {
				try {
					// Lets private fields be read as well.
					field.setAccessible(true);
					// A later field with the same name replaces the earlier one's value but keeps
					// the earlier one's position.
					settings.put(named.value(), (ConfigurationSetting) field.get(null));
				} catch (IllegalAccessException e) {
					// Turns the checked access failure into an unchecked one.
					throw new IllegalStateException(e);
				}
			}
		}
		// Read-only for callers.
		return Collections.unmodifiableMap(settings);
	}

	/** The value used when the setting is not configured, or null. */
	public Object defaultValue() {
		return defaultValue;
	}

	public Translatable description() {
		return description;
	}

	/** Whether the setting applies to all pools, rather than one pool. */
	public boolean isGlobal() {
		return global;
	}

	/** Whether the value is secret, such as a password. */
	public boolean isSecure() {
		return secure;
	}

	/** A builder starting from this setting. */
	public Builder modify() {
		return new Builder(this);
	}

	/** The type of the setting's value. */
	public Class<?> type() {
		return type;
	}

	@Override
	public String toString() {
		// For example "Integer=10", or just "String" for a setting with no default.
		return type.getSimpleName() + (defaultValue == null ? "" : "=" + defaultValue);
	}

	private final Object defaultValue;
	private final Translatable description;
	private final boolean global;
	private final boolean secure;
	private final Class<?> type;
}
