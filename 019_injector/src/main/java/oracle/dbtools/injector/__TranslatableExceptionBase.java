/*
 * Runtime exception whose plain message is the localizable's toString, while the localizable
 * itself is kept for callers that render it for a locale.
 */
package oracle.dbtools.injector;

abstract class __TranslatableExceptionBase extends RuntimeException
{
  protected __TranslatableExceptionBase(InjectorLocalizable message, Throwable cause)
  {
    super(message.toString(), cause);
    this.message = message;
  }

  public InjectorLocalizable getTranslatableMessage()
  {
    return this.message;
  }

  private static final long serialVersionUID = 8239838619439960181L;

  private final InjectorLocalizable message;

}
