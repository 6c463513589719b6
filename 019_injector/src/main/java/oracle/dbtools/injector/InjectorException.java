/*
 * Abstract base for injector runtime errors; subclasses build their localizable message with
 * translatableMessage, which bundles the message class, id, default template and arguments.
 */
package oracle.dbtools.injector;

public abstract class InjectorException extends __TranslatableExceptionBase
{
  private static final long serialVersionUID = 1L;

  protected InjectorException(InjectorLocalizable message, Throwable cause)
  {
    super(message, cause);
  }

  protected static InjectorLocalizable translatableMessage(Class<?> baseClass, String messageId,
    String defaultTemplate, Object... messageArguments)
  {
    return new __TranslatableMessage(baseClass, messageId, defaultTemplate, messageArguments);
  }
}
