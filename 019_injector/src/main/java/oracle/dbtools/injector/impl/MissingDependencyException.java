/*
 * Builds the exceptions raised when no provider can be found for a required type, choosing a
 * localizable message by how much context is known. The list factory reports the first missing
 * dependency as the main failure and the rest as possible missing child dependencies. The
 * single-qualifier factories add the injection site when one is given, and all of them end in the
 * private constructor. The qualifier text in every message comes from description.
 */
package oracle.dbtools.injector.impl;

import java.util.Iterator;
import java.util.List;

import oracle.dbtools.injector.InjectorLocalizable;
import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;
import oracle.dbtools.plugin.api.types.TypeQualifier;

public class MissingDependencyException extends DependencyInjectionException {
    
    private static final long serialVersionUID = -458225827171983451L;

    private MissingDependencyException(InjectorLocalizable message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * Expects at least one entry, since get(0) throws on an empty list. For [A, B, C] the message
     * names A's qualifier and lists the description() of B and C as "[B, C]"; a single entry falls
     * back to the plain no-site message.
     */
    public static MissingDependencyException noProvider(List<MissingDependency> unresolved) {
        MissingDependency head = unresolved.get(0);
        if (unresolved.size() == 1) {
            return noProvider(null, head.constraint());
        }
        
        String description = description(head.constraint());
        
        StringBuilder b = new StringBuilder();
        b.append('[');
        Iterator<MissingDependency> iter = unresolved.iterator();
        // Skips the head, which is already reported as the main failure, so it is not repeated
        // among the children.
        iter.next();
        while (iter.hasNext()) {
            MissingDependency missing = iter.next();
            b.append(missing.description());
            if (iter.hasNext()) {
                b.append(", ");
            }
        }
        b.append(']');
        
        String missingChildren = b.toString();
        
        return new MissingDependencyException(message("NO_PROVIDER_FOUND_UNRESOLVED_CHILD_DEPENDENCIES",
                "No provider found for: {0}, possibly due to the following missing child dependencies: {1}", description, missingChildren), null);
    }
    
    public static MissingDependencyException noProvider(String site, TypeQualifier<?> constraints) {
        return noProvider(site, constraints, null);
    }
    
    public static MissingDependencyException noProvider(TypeDependencyNotAvailableException e) {
        TypeQualifier<?> service = e.qualifier();
        return noProvider(null, service, e);
    }
    
    public static MissingDependencyException noProvider(String site, TypeQualifier<?> constraints, Throwable cause) {
        String description = description(constraints);
        // A null site selects the shorter NO_PROVIDER_FOUND message; otherwise the site is named
        // as the type whose dependencies were being injected.
        if (site == null) {
            return new MissingDependencyException(
                    message("NO_PROVIDER_FOUND", "No provider found for: {0}", description), cause);
        }
        return new MissingDependencyException(message("NO_PROVIDER_FOUND_FOR_SITE",
                "No provider found for: {0} when injecting dependencies for: {1}", description, site), cause);
    }

    protected static MissingDependencyException noProvider(Class<?> type) {
        return noProvider(null, TypeQualifier.provides(type));
    }

    /**
     * Result starts with a space and the type's binary name, for example " requires Foo"; the
     * qualifier's own string form is appended only when the qualifier is not empty.
     */
    private static String description(TypeQualifier<?> constraints) {
        StringBuilder b = new StringBuilder();
        b.append(" requires ");
        b.append(constraints.type().getName());
        if (constraints != null && !constraints.isEmpty()) {
            b.append(" with constraint: ");
            b.append(constraints);
        }
        String description = b.toString();
        return description;
    }
}
