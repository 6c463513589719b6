/*
 * Records one dependency that could not be met: the requesting type, the qualifier it asked for,
 * and a readable description. The description comes either from a dependency arc, saying how the
 * type depends on its target, or from an injector exception's text.
 */
package oracle.dbtools.injector.impl;

import oracle.dbtools.injector.InjectorException;
import oracle.dbtools.plugin.api.types.TypeQualifier;

class MissingDependency {
    private final TypeQualifier<?> constraint;
    private final String description;
    private final Class<?> type;

    MissingDependency(final Class<?> type, final DependencyArc arc) {
        this(type, arc.constraints(), description(type, arc));
    }

    MissingDependency(final Class<?> type, final TypeQualifier<?> constraint, final InjectorException e) {
        this(type, constraint, description(e));
    }

    MissingDependency(final Class<?> type, final TypeQualifier<?> constraint, final String description) {
        this.type = type;
        this.constraint = constraint;
        this.description = description;
    }

    @Override
    public String toString() {
        return "MissingDependency [type=" + type + ", description=" + description + "]";
    }

    TypeQualifier<?> constraint() {
        return constraint;
    }

    String description() {
        return description;
    }

    Class<?> type() {
        return type;
    }

    private static String description(final Class<?> type, final DependencyArc arc) {
        final StringBuilder b = new StringBuilder();

        b.append(type);
        b.append(' ');

        // The arc's dependency kind picks the wording; for a type Foo with an optional arc the
        // text starts with "class Foo via optional dependency on: ". Kinds not listed fall back to
        // a bare colon.
        switch (arc.dependency().kind()) {
            case MULTIPLE:
                b.append("via multiple dependency on: ");
                break;
            case OPTIONAL:
                b.append("via optional dependency on: ");
                break;
            case PROVIDER:
                b.append("via provider: ");
                break;
            default:
                b.append(": ");
                break;
        }

        // External arcs show the requested type; other arcs list the implementations the graph
        // found.
        if (arc.external()) {
            b.append(arc.type());
        } else {
            b.append(arc.implementations());
        }

        return b.toString();
    }

    /**
     * Uses toString instead of getMessage, so by default the exception's class name is included.
     */
    private static String description(final InjectorException e) {
        final StringBuilder b = new StringBuilder();

        b.append("due to: ");
        b.append(e.toString());

        return b.toString();
    }
}
