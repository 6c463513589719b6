package oracle.dbtools.plugin.api.types;

import java.util.Objects;

/**
 * Thrown when a given service {@code TypeQualifier} is not available.
 */
public class TypeDependencyNotAvailableException extends RuntimeException {

    /**
     * The qualifier that could not be satisfied. checkForWrapping compares against it, so a cause
     * for the same qualifier is reused rather than wrapped again.
     */
    private final TypeQualifier<?> qualifier;

    /**
     * Creates a new {@code TypeDependencyNotAvailableException}.
     * 
     * @param service The service that is not available.
     * 
     * @param message The exception message.
     * 
     */
    private TypeDependencyNotAvailableException(TypeQualifier<?> service, String message) {
        super(message);
        qualifier = service;
    }

    /**
     * Creates a new {@code TypeDependencyNotAvailableException}.
     * 
     * @param service The service that is not available.
     * 
     * @param message The exception message.
     * 
     * @param cause The exception cause.
     * 
     */
    private TypeDependencyNotAvailableException(TypeQualifier<?> service, String message, Throwable cause) {
        super(message, cause);
        qualifier = service;
    }

    public TypeQualifier<?> qualifier() {
        return qualifier;
    }

    /**
     * Creates a new {@code TypeDependencyNotAvailableException}.
     * 
     * @param type The type that could not be instantiated.
     * 
     * @param cause The exception cause.
     * 
     */
    static TypeDependencyNotAvailableException from(Class<?> type, Throwable cause) {
        // Wraps the type in an unnamed PROVIDER-mode qualifier, so the result can be reused when
        // the cause already names that same qualifier.
        return from(TypeQualifier.provides(type), cause);
    }

    static TypeDependencyNotAvailableException from(Class<?> type, TypeDependency dependency, Throwable cause) {
        // Both arguments are checked up front, so a null fails fast with NullPointerException
        // instead of producing "null" in the message.
        Objects.requireNonNull(type);
        Objects.requireNonNull(dependency);
        String message = "The type: " + type + " could not be instantiated due to missing dependency: " + dependency;
        return new TypeDependencyNotAvailableException(dependency.qualifier(), message);
    }

    public static TypeDependencyNotAvailableException from(TypeQualifier<?> service) {
        Objects.requireNonNull(service);
        String message = "The service: " + service + " is not available in " + "the current scope";
        return new TypeDependencyNotAvailableException(service, message);
    }

    public static TypeDependencyNotAvailableException from(TypeQualifier<?> service, Throwable cause) {
        Objects.requireNonNull(service);
        Objects.requireNonNull(cause);
        // If the cause already reports this exact qualifier, it is returned as is. A failure that
        // is rethrown through nested loads then stays one exception instead of a growing chain.
        TypeDependencyNotAvailableException existing = checkForWrapping(service, cause);
        if (existing != null) {
            return existing;
        }
        String message = "The type: " + service + " could not be instantiated due to the following error: "
                + cause.getMessage();
        return new TypeDependencyNotAvailableException(service, message, cause);
    }

    private static final TypeDependencyNotAvailableException checkForWrapping(TypeQualifier<?> service, Throwable cause) {
        if (cause instanceof TypeDependencyNotAvailableException) {
            TypeDependencyNotAvailableException existing = (TypeDependencyNotAvailableException) cause;
            // Uses equals, so a cause for a different qualifier, such as a dependency of this
            // type, is still wrapped.
            if (service.equals(existing.qualifier)) {
                return existing;
            }
        }
        return null;
    }

    private static final long serialVersionUID = 1L;

}
