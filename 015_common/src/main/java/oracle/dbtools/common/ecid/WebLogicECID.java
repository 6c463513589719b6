package oracle.dbtools.common.ecid;

import java.lang.reflect.Method;
import java.util.Optional;

/**
 * The execution context identifier of the WebLogic application server, when the program runs in
 * one.
 */
public abstract class WebLogicECID {

    private WebLogicECID() {
        // Utility class
    }

    /**
     * The current WebLogic execution context id, empty when WebLogic is absent or has none.
     */
    public static Optional<ECID> ecid() {
        // WebLogic is looked for once, when the class loads; without it every call is empty.
        if (CONTEXT_ID == null) {
            return Optional.empty();
        }
        try {
            // The static method is invoked without a target object.
            final String text = (String) CONTEXT_ID.invoke(null);
            // An empty id is treated the same as having none.
            return text == null || text.isEmpty() ? Optional.empty() : Optional.of(ECID.from(text));
        } catch (final ReflectiveOperationException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * Looked up reflectively so there is no compile-time dependency on WebLogic; null when absent.
     */
    private static Method contextId() {
        try {
            return Class.forName("weblogic.diagnostics.context.DiagnosticContextHelper").getMethod("getContextId");
        } catch (final ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    private static final Method CONTEXT_ID = contextId();
}
