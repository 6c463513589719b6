/*
 * Describes one configuration value that the installer can ask for on a Console and can record in
 * a ConfigurationBuilder under its configuration key. Instances come from the factory methods.
 * prompt builds the localized message, adds any default in brackets, then reads input until it has
 * a non-empty value, rejecting values outside the legal-value list. Password settings read input
 * twice without echo and never carry a default. Equality, hashing and the string form use the
 * keys, the default and the legal values.
 */
package oracle.dbtools.installer.config;

import java.util.Arrays;

import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;

/**
 * An object of this class represents an individual configuration setting.
 * 
 * A setting can be prompted for namely for missing configuration information.
 * 
 */
class Setting {

  /**
   * Key under which prompt stores the answer; when null the answer is only returned.
   */
  private final String confKey;

  private String       defaultValue;

  private final String[] legalValues;

  private String       messageKey;

  private final boolean isPassword;

  /**
   * Shortcut for a non-password setting with no legal-value list, so any non-empty input is
   * accepted.
   */
  static Setting setting(String messageKey, String confKey, String defaultValue) {
    return setting(messageKey, confKey, defaultValue, false);
  }

  /**
   * With no legal values passed, the varargs array is empty and prompt skips the legal-value
   * check.
   */
  static Setting setting(String messageKey, String confKey, String defaultValue,
      boolean isPassword, String... legalValues) {
    return new Setting(messageKey, confKey, defaultValue, isPassword, legalValues);
  }

  String prompt(Console console, String... messageArguments) {
    return prompt(console, null, messageArguments);
  }

  /**
   * Prompts until a non-empty, legal value is entered (or the default is taken) and, when a
   * configuration key and builder are given, records the value in the builder.
   */
  String prompt(Console console, ConfigurationBuilder conf, String... messageArguments) {
    StringBuilder text = new StringBuilder();
    // The message arguments fill placeholders in the localized text; with a default of 8080 the
    // shown text ends in " [8080]:".
    String prompt = SetupMessages.format(messageKey, (Object[]) messageArguments);
    boolean hasDefault = defaultValue != null;
    text.append(prompt);

    if (hasDefault) {
      text.append(" [");
      text.append(defaultValue);
      text.append("]");
    }

    text.append(":");
    String value = null;

    // An empty entry with a default takes the default and leaves the loop at once, so the default
    // is never checked against legalValues.
    while (NullOrEmpty.nullOrEmpty(value)) {
      if (isPassword) {
        value = readPassword(console, text.toString());
      } else {
        value = console.readLine(text.toString());
      }

      if (NullOrEmpty.nullOrEmpty(value) && hasDefault) {
        value = defaultValue;
        continue;
      }

      // A value not in legalValues is reported and cleared so the loop asks again; the comparison
      // is exact and case-sensitive.
      if (!NullOrEmpty.nullOrEmpty(legalValues) && !isLegalValue(value)) {
        println(console, SetupMessages.format("ERR_INVALID_VALUE"));
        value = null;
      }
    }

    if (confKey != null && conf != null) {
      conf.add(confKey, value);
    }

    return value;
  }

  void setDefaultValue(String defValue) {
    this.defaultValue = defValue;
  }

  /**
   * A null or empty key is ignored, so the previous message key stays in use.
   */
  void setMessageKey(String msgKey) {
    if (!NullOrEmpty.nullOrEmpty(msgKey)) {
      this.messageKey = msgKey;
    }
  }

  /**
   * Asks for the password and a confirmation until the two match; an all-whitespace first entry is
   * rejected before any confirmation is asked. The result is "@" followed by what
   * Passwords.goingOut returns for the entry, and each entered array is overwritten with spaces.
   */
  private String readPassword(Console c, String text) {
    String confirmPrompt = SetupMessages.format("DB_CONFIRM_PWD");
    String doNotMatch = SetupMessages.format("DB_PWD_NOT_MATCH");
    String emptyPassword = SetupMessages.format("DB_PWD_NON_EMPTY");
    char[] first = new char[0];
    try {
      boolean match = false;
      boolean empty = true;
      while (!match) {
        first = c.readPassword(text);
        if (isEmpty(first)) {
          println(c, emptyPassword);
          continue;
        }
        char[] second = c.readPassword(confirmPrompt);
        match = Arrays.equals(first, second);
        if (!match) {
          println(c, doNotMatch);
        }
        Arrays.fill(second, ' ');
      }
      return "@" + Passwords.goingOut(String.valueOf(first));
    } finally {
      // Runs on every exit, so the last entered password does not stay in the array.
      Arrays.fill(first, ' ');
    }
  }

  private void println(Console c, String text) {
    if (c != null) {
      c.format(text);
      c.format("%n");
    }
  }

  /**
   * Returns true when the text contains only whitespace characters.
   */
  private boolean isEmpty(char[] text) {
    boolean isWhitespace = true;
    for (int i = 0; i < text.length; i++) {
      if (!Character.isWhitespace(text[i])) {
        isWhitespace = false;
        break;
      }
    }
    return isWhitespace;
  }

  private boolean isLegalValue(String value) {
    boolean valid = false;
    for (String s : legalValues) {
      if (value.equals(s)) {
        valid = true;
        break;
      }
    }
    return valid;
  }

  private Setting(String messageKey, String confKey, String defaultValue, boolean isPassword,
      String... legalValues) {
    this.messageKey = messageKey;
    this.confKey = confKey;
    // Password settings drop any supplied default, so prompt never shows one or falls back to one
    // for them.
    this.defaultValue = isPassword ? null : defaultValue;
    this.legalValues = legalValues;
    this.isPassword = isPassword;
  }

  /**
   * Compares confKey, defaultValue, legalValues and messageKey, as hashCode does; the password
   * flag is not compared.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    Setting other = (Setting) obj;
    if (confKey == null) {
      if (other.confKey != null) {
        return false;
      }
    } else if (!confKey.equals(other.confKey)) {
      return false;
    }
    if (defaultValue == null) {
      if (other.defaultValue != null) {
        return false;
      }
    } else if (!defaultValue.equals(other.defaultValue)) {
      return false;
    }
    if (!Arrays.equals(legalValues, other.legalValues)) {
      return false;
    }
    if (messageKey == null) {
      if (other.messageKey != null) {
        return false;
      }
    } else if (!messageKey.equals(other.messageKey)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((confKey == null) ? 0 : confKey.hashCode());
    result = prime * result + ((defaultValue == null) ? 0 : defaultValue.hashCode());
    result = prime * result + Arrays.hashCode(legalValues);
    result = prime * result + ((messageKey == null) ? 0 : messageKey.hashCode());
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Setting [messageKey=");
    builder.append(messageKey);
    builder.append(", confKey=");
    builder.append(confKey);
    builder.append(", defaultValue=");
    builder.append(defaultValue);
    builder.append(", legalValues=");
    builder.append(Arrays.toString(legalValues));
    builder.append("]");
    return builder.toString();
  }
}
