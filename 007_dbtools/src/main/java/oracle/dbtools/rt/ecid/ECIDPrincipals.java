/*
 * Supplies ECIDs and ECID principals. ecid() first calls WebLogic's
 * DiagnosticContextHelper.getContextId through reflection, using a Method looked up once when the
 * class initialises. It falls back to a random identifier when the class is absent, when the call
 * fails, or when the call returns null or empty text. ecidPrincipal(request, create) keeps one
 * principal per request under the ECID-Principal attribute, so repeated calls on the same request
 * share it.
 */
package oracle.dbtools.rt.ecid;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.ecid.ECIDPrincipal;
import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.NullOrEmpty;

public abstract class ECIDPrincipals {
  
  /**
   * Request attribute name under which the per-request principal is cached.
   */
  public static final String ECID_PRINCIPAL = "ECID-Principal";
  
  public static ECID ecid() {
    ECID ecid = appServerEcid();
    if (ecid == null) {
      ecid = new RandomECID();
    }
    return ecid;
  }
  
  /**
   * An ECIDPrincipal already present is kept as is. Only when none exists is a new one created,
   * and the result comes from replace, not from the argument.
   */
  @Deprecated
  public static CompoundPrincipal ecidPrincipal(final CompoundPrincipal principal) {
    ECIDPrincipal ecid = principal.principal(ECIDPrincipal.class);
    if (ecid == null) {
      ecid = ecidPrincipal();
      return principal.replace(ECIDPrincipal.class, ecid);
    } else {
      return principal;
    }
  }
  
  /**
   * With create false, a request that lacks the attribute throws IllegalStateException instead of
   * returning null. Callers passing false therefore depend on an earlier call with true for the
   * same request.
   */
  public static ECIDPrincipal ecidPrincipal(final HttpServletRequest request, final boolean create) {
    ECIDPrincipal ecidPrincipal = (ECIDPrincipal) request.getAttribute(ECID_PRINCIPAL);
    if (ecidPrincipal == null) {
      if (create) {
        ecidPrincipal = ecidPrincipal();
        request.setAttribute(ECID_PRINCIPAL, ecidPrincipal);
      } else {
        throw new IllegalStateException();
      }
    }
    return ecidPrincipal;
  }

  static ECIDPrincipal ecidPrincipal() {
    final ECID ecid = ecid();
    return new ECIDPrincipal(ecid);
  }

  private static ECID appServerEcid() {
    return weblogicEcid();
  }

  private static Object invoke(final Method method) {
    try {
      return method.invoke(null);
    } catch (final Throwable t) { // NOPMD
      throw UnrecoverableException.unrecoverable(t);
    }
  }

  private static Method getWeblogicECIDMethod() {
    try {
    // The class is loaded by name so there is no compile-time dependency. If the class or method
    // cannot be found, this returns null and weblogicEcid always yields null.
    final Class<?> clazz = Class.forName("weblogic.diagnostics.context.DiagnosticContextHelper");
    final Method m = clazz.getMethod("getContextId");
      
      return m;
    } catch (final Throwable t) { // NOPMD
      // ignore - if this thing can't be loaded then WebLogic isn't being used as app server
      return null;
    }
  }

  private static ECID weblogicEcid() {
    try {
      if (weblogicECIDMethod == null) {
        return null;
      }
      final Object result = invoke(weblogicECIDMethod);
      final String text = (String) result;
      if (NullOrEmpty.nullOrEmpty(text)) {
        return null;
      }
      return new WebLogicECID(text);
    } catch (final UnrecoverableException e) {
      return null;
    }
  }

  /**
   * Although it is declared below the methods, this field is set during class initialisation,
   * before any static method runs. It is null when the WebLogic helper is unavailable.
   */
  private static final Method weblogicECIDMethod = getWeblogicECIDMethod();
  
  private static class RandomECID extends CharSequenceMixin implements ECID {
    
    private static final long serialVersionUID = 3593382990853152491L;
    
    /**
     * A new random identifier is made on each ecid() call that gets no WebLogic ID.
     */
    public RandomECID() { super(Identifiers.randomIdentifier()); }
  }
  
  private static class WebLogicECID extends CharSequenceMixin implements ECID {

    private static final long serialVersionUID = -1416353379254613751L;
    
    public WebLogicECID(final String text) { super(text); }
  }
}
