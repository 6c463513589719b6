/*
 * Message text that can be rendered for a preferred sequence of locales.
 */
package oracle.dbtools.injector;

import java.util.Locale;

public interface InjectorLocalizable
{
  String toString(Iterable<Locale> locales);
}
