/*
 * Base exception for dependency injection failures, carrying a Translatable message. An injector
 * exception is wrapped by adapting its localizable message, and convert() maps the injector's
 * cyclic and missing dependency failures onto the matching subclasses here. The static factories
 * build IO and no-provider errors from ids looked up against DependencyInjectionMessages.
 */
package oracle.dbtools.common.di;

import java.io.IOException;
import java.util.Locale;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.injector.InjectorException;
import oracle.dbtools.injector.InjectorLocalizable;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class DependencyInjectionException extends TranslatableExceptionBase {
  protected DependencyInjectionException(InjectorException e) {
    // The argument is an InjectorLocalizable, so this selects the private convert overload that
    // adapts the message, not the exception mapper.
    this(DependencyInjectionException.convert(e.getTranslatableMessage()), e);
  }

  protected DependencyInjectionException(Translatable message, Throwable cause) {
    super(message, cause);
  }

  protected static Translatable message(String id, String text, Object... arguments) {
    return new TranslatableMessage(DependencyInjectionMessages.class, id, text, arguments);
  }

  static DependencyInjectionException convert(InjectorException e) {
    if (e instanceof oracle.dbtools.injector.impl.CyclicDependencyException) {
      return new CyclicDependencyException(
          (oracle.dbtools.injector.impl.CyclicDependencyException) e);
    } else if (e instanceof oracle.dbtools.injector.impl.MissingDependencyException) {
      return new MissingDependencyException(
          (oracle.dbtools.injector.impl.MissingDependencyException) e);
    } else {
      throw new DependencyInjectionException(e);
    }
  }

  static DependencyInjectionException ioError(IOException e) {
    return new DependencyInjectionException(message("IO_ERROR",
        "Error reading services descriptor"), e);
  }

  /**
   * There is no underlying exception, so the cause is null.
   */
  static DependencyInjectionException noProvidersFound() {
    return new DependencyInjectionException(message("NO_PROVIDERS_FOUND",
        "There are no providers defined"), null);
  }

  private static Translatable convert(final InjectorLocalizable translatableMessage) {
    return new TranslatableLocalizable(translatableMessage);
  }

  /**
   * Adapts the injector's localizable message to Translatable, delegating each lookup by locale
   * preference.
   */
  private static final class TranslatableLocalizable implements Translatable {
    private TranslatableLocalizable(InjectorLocalizable translatableMessage) {
      this.translatableMessage = translatableMessage;
    }

    @Override
    public String toString() {
      // The plain form uses the JVM default locale as the only preference.
      return this.toString(Iterables.iterable(Locale.getDefault()));
    }

    @Override
    public String toString(Iterable<Locale> localePreference) {
      return this.translatableMessage.toString(localePreference);
    }

    private final InjectorLocalizable translatableMessage;
  }

  private static final long serialVersionUID = -184645682988160927L;
}
