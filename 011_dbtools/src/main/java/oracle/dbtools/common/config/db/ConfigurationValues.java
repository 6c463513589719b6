/*
 * Reads named settings from a Configuration and converts their text to boolean, int or
 * TimeDuration, falling back to the caller's default only when the key is absent (get returns
 * null). The sizing check in intValue compares the resolved value against that same default. The
 * configuration name is used only in the sizing warning.
 */
package oracle.dbtools.common.config.db;

import java.util.Locale;
import java.util.logging.Level;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A thin wrapper around the configuration that provides simple access to configured values. If you need to have a
 * default value other than the default value then ensure to set it in default properties.
 *
 */
class ConfigurationValues {

  private final String confName;

  private final Configuration conf;

  private final Log log;

  ConfigurationValues(String confName, Configuration conf, Log log) {
    this.confName = confName;
    this.conf = conf;
    this.log = log;
  }

  boolean booleanValue(String name, boolean defaultValue) {
    boolean value = defaultValue;
    String text = conf.get(name);
    if (text != null) {
      value = PrimitiveTypes.valueOf(text, Boolean.class);
    }
    return value;
  }

  String get(String name) {
    return conf.get(name);
  }

  String getPassword(String name) {
    return conf.getPassword(name);
  }

  /**
   * The warning fires when the resolved value is at or below the default, including when the key
   * is missing. With default 10, a configured "8" gives 8 and warns, an unset key gives 10 and
   * warns, and "50" stays silent. Level.OFF skips the check entirely.
   */
  int intValue(Level level, String name, int defaultValue) {
    int value = defaultValue;
    String text = conf.get(name);
    if (text != null) {
      value = PrimitiveTypes.valueOf(text, Integer.class);
    }
    if (!Level.OFF.equals(level)) {
      if (value <= defaultValue) {
        TranslatableMessage usingDefaultValue = //
            new TranslatableMessage(DbCommonMessages.class, "ConfigurationValues.0", //
                "*** {0} in configuration {1} is using the a value of {2},"
                + " this setting may not be sized adequately for a production environment ***", //
                name, confName, value);
        String msg = usingDefaultValue.toString(Locale.getDefault());
        log(level, msg);
      }
    }
    return value;
  }

  /**
   * Only Level.WARNING reaches the log; any other level passed here is dropped without output.
   */
  private void log(Level level, String msg) {
    if (Level.WARNING.equals(level)) {
      log.warning(msg);
    }
  }

  TimeDuration duration(String name, TimeDuration defaultValue) {
    TimeDuration value = defaultValue;
    String text = conf.get(name);
    if (text != null) {
      value = TimeDuration.parse(text);
    }
    return value;
  }

  /**
   * Passes Level.OFF, so this variant never runs the sizing check.
   */
  int intValue(String name, int defaultValue) {
    return intValue(Level.OFF, name, defaultValue);
  }

}
