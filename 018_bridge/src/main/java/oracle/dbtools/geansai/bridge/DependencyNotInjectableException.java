/*
 * Signals that no provider satisfied a requested type and qualifiers. The bridge container turns
 * it into a not-found response when it is the innermost cause of a failure.
 */
package oracle.dbtools.geansai.bridge;

import java.lang.annotation.Annotation;

/**
 * Exception thrown when dependency cannot be injected.
 */
class DependencyNotInjectableException extends RuntimeException {

    private Class<?> type;
    private Annotation[] qualifiers;
    private static final long serialVersionUID = -1739632867142363969L;

    public DependencyNotInjectableException(Class<?> type, Annotation ... qualifiers) {
        this.type = type;
        this.qualifiers = qualifiers;
    }
}
