/*
 * Holds the scope annotations that mark singletons and the subset whose instances must be created
 * in the parent scope, together with the type reflections used to read a class's scope annotation.
 * createInThisScope decides per type by looking up its scope annotation and checking it against
 * the delegate-to-parent set. Builder gathers the annotations, starting from copies of an existing
 * instance via modify or empty via builder, and build hands them with the reflections to the
 * constructor. Both sets are copied into identity-based sets on construction, so later changes to
 * the caller's sets do not reach this object.
 */
package oracle.dbtools.injector.impl;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;

class SingletonAnnotations {
    SingletonAnnotations(
            TypeReflections types,
            Set<Class<? extends Annotation>> singletonAnnotations,
            Set<Class<? extends Annotation>> delegateToParent) {
        // Every argument is required; a Builder whose types were never set fails here when build
        // is called.
        Objects.requireNonNull(types);
        Objects.requireNonNull(singletonAnnotations);
        Objects.requireNonNull(delegateToParent);
        
        this.types = types;
        
        this.singletonAnnotations = identityHashSet(singletonAnnotations);
        this.delegateToParent =identityHashSet(delegateToParent);
    }
    
    /**
     * Equality compares only the two annotation sets; the type reflections are ignored, so
     * instances built over different reflections can be equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (obj == null) {
            return false;
        }
        
        if (!(obj instanceof SingletonAnnotations)) {
            return false;
        }
        
        SingletonAnnotations other = (SingletonAnnotations) obj;
        return Objects.equals(delegateToParent, other.delegateToParent)
                && Objects.equals(singletonAnnotations, other.singletonAnnotations);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(delegateToParent, singletonAnnotations);
    }
    
    /**
     * True unless the type's scope annotation is one marked to delegate to the parent; a type with
     * no scope annotation, or one only in the singleton set, is created in this scope.
     */
    final boolean createInThisScope(Class<?> type) {
        return createInThisScope(types.forType(type));
    }
    
    final boolean createInThisScope(TypeReflection<?> type) {
        return !mustCreateInParentScope(type);
    }

    /**
     * The builder gets copies of both sets and the same reflections, so changes made through it
     * leave this instance unchanged.
     */
    Builder modify() {
        return new Builder(singletonAnnotations, delegateToParent).types(types);
    }
    
    private final boolean isDelegateToParentSingletonAnnotation(Class<? extends Annotation> annotation) {
        return delegateToParent.contains(annotation);
    }
    
    private final boolean mustCreateInParentScope(TypeReflection<?> type) {
        Annotation scope = type.scope();
        if (scope != null) {
            if (isDelegateToParentSingletonAnnotation(scope.annotationType())) {
                return true;
            }
        }
        return false;
    }
    
    public static SingletonAnnotations empty() {
        return EMPTY;
    }

    /**
     * Starts with empty sets and no reflections, so types must be set before build.
     */
    static Builder builder() {
        return new Builder(Collections.<Class<? extends Annotation>>emptySet(), Collections.<Class<? extends Annotation>>emptySet());
    }
    
    static class Builder {
        private Builder(Set<Class<? extends Annotation>> singletonAnnotations, Set<Class<? extends Annotation>> delegateToParent) {
            this.singletonAnnotations = identityHashSet(singletonAnnotations);
            this.delegateToParent =identityHashSet(delegateToParent);
        }
        
        SingletonAnnotations build() {
            return new SingletonAnnotations(types, singletonAnnotations, delegateToParent);
        }
        
        /**
         * Registering an annotation again overrides its delegate flag: passing false removes it
         * from the delegate set even if an earlier call added it, while it stays in the singleton
         * set.
         */
        Builder singletonAnnotation(Class<? extends Annotation> singletonAnnotation, boolean delegateToParent) {
            this.singletonAnnotations.add(singletonAnnotation);
            if (delegateToParent) {
                this.delegateToParent.add(singletonAnnotation);
            }
            else {
                this.delegateToParent.remove(singletonAnnotation);
            }
            return this;
        }
        
        Builder types(TypeReflections types) {
            this.types = types;
            return this;
        }
        
        private final Set<Class<? extends Annotation>> delegateToParent;
        
        private final Set<Class<? extends Annotation>> singletonAnnotations;
        
        private TypeReflections types;
    }

    /**
     * Membership uses reference identity; for Class objects this agrees with equals, so set
     * comparison in equals still holds.
     */
    private final static Set<Class<? extends Annotation>> identityHashSet(Iterable<Class<? extends Annotation>> annotations) {
        Map<Class<? extends Annotation>, Boolean> map = new IdentityHashMap<>();
        Set<Class<? extends Annotation>> items = Collections.newSetFromMap(map);
        for (Class<? extends Annotation> annotation : annotations) {
            items.add(annotation);
        }
        return items;
    }

    /**
     * Shared instance with no annotations, whose reflections come from an empty dependency graph.
     */
    private final static SingletonAnnotations EMPTY = builder().types(DependencyGraph.empty().types()).build();    
    
    private final Set<Class<? extends Annotation>> delegateToParent;
    
    private final Set<Class<? extends Annotation>> singletonAnnotations;
    
    /**
     * Not part of equals or hashCode; used only to look up a class's scope annotation.
     */
    private final transient TypeReflections types;
}
