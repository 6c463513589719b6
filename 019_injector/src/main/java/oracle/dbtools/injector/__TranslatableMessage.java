package oracle.dbtools.injector;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message id looked up in the bundle named after a base class, with a default template used
 * when the bundle or the id is missing.
 */
final class __TranslatableMessage implements InjectorLocalizable
{
  __TranslatableMessage(Class<?> baseClass, String messageId, String defaultTemplate, Object... messageArguments)
  {
    this.baseClass = baseClass;
    this.messageId = messageId;
    this.defaultTemplate = defaultTemplate;
    this.messageArguments = messageArguments;
  }

  @Override
  public String toString()
  {
    // The same as asking for the default locale alone.
    return toString(java.util.Collections.singletonList(Locale.getDefault()));
  }

  /**
   * Uses the first locale given, or the default locale when none is given.
   */
  @Override
  public String toString(Iterable<Locale> locales)
  {
    Iterator<Locale> iter = locales == null ? null : locales.iterator();
    // A null or empty list falls back to the default locale; locales after the first are never
    // tried.
    Locale locale = iter != null && iter.hasNext() ? iter.next() : Locale.getDefault();

    String template = defaultTemplate;
    try
    {
      // The base class's loader finds a bundle packaged beside it.
      template = ResourceBundle.getBundle(baseClass.getName(), locale, baseClass.getClassLoader()).getString(messageId);
    }
    catch (MissingResourceException e)
    {
      // the default template stands in for a missing bundle or id
    }

    // MessageFormat treats single quotes as quoting, so a literal apostrophe in a template must be
    // doubled.
    return new MessageFormat(template, locale).format(messageArguments);
  }

  private final Class<?> baseClass;
  private final String defaultTemplate;
  private final Object[] messageArguments;
  private final String messageId;
}
