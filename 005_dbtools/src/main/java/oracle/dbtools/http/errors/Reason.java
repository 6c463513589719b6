/*
 * Specialises the common Reason type into this package's Reason, which pairs a target with a
 * translatable message. Static helpers build one directly, derive a list from any Throwable, or
 * print a list as an HTML unordered list. The wrap helper returns instances already of this type
 * unchanged and copies others.
 */
package oracle.dbtools.http.errors;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * HTTP specific helper.
 */
public class Reason extends oracle.dbtools.common.errors.Reason {

  private Reason(final String target, final Translatable reason) {
    super(target, reason);
  }

  @Override
  public Translatable reason() {
    return super.reason();
  }

  @Override
  public String target() {
    return super.target();
  }

  @Override
  public String toString() {
    return super.toString();
  }

  @Override
  public String toString(Iterable<Locale> localePreference) {
    return super.toString(localePreference);
  }

  public static Reason reason(final String target, final Translatable reason) {
    return new Reason(target, reason);
  }

  /**
   * Precedence runs as follows. Reasons already held by a HasReasons throwable are used and the
   * target is ignored. Otherwise a TranslatableException's message is used. Otherwise the plain
   * message is used, but it is skipped when null, so the result can be empty. A null t reaches the
   * last branch and throws NullPointerException.
   */
  public static Iterable<Reason> reasons(final String target, final Throwable t) {
    final List<Reason> reasons = new ArrayList<Reason>();
    if (t instanceof HasReasons) {
      for (final oracle.dbtools.common.errors.Reason reason : ((HasReasons) t).reasons()) {
        reasons.add(wrap(reason));
      }
    }
    else if (t instanceof TranslatableException) {
      final Translatable msg = ((TranslatableException) t).getTranslatableMessage();
      reasons.add(reason(target, msg));
    }
    else {
      final String msg = t.getMessage();
      if (msg != null) {
        reasons.add(reason(target, Translatables.notTranslatable(msg)));
      }
    }
    return reasons;
  }

  public static void render(final PrintWriter writer, final Iterable<Reason> reasons) {
    writer.print("<ul>");
    for (Reason reason : reasons) {
      writer.print("<li>");
      // print(Object) writes the Translatable's toString form, not one chosen by locale
      // preference.
      writer.print(reason.reason());
      writer.print("</li>");
    }
    writer.print("</ul>");
  }

  static Reason wrap(final oracle.dbtools.common.errors.Reason reason) {
    // When the reason is already this subclass it is returned as is, so no copy is made.
    if (reason instanceof Reason) {
      return (Reason) reason;
    }
    return new Reason(reason.target(), reason.reason());
  }
}
