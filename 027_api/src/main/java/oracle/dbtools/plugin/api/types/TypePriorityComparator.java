package oracle.dbtools.plugin.api.types;

import java.util.Comparator;

import oracle.dbtools.plugin.api.di.Annotations;
import oracle.dbtools.plugin.api.di.annotations.Priority;

/**
 * Implements comparison of instances based on annotated priority attribute if
 * present. If an annotation is not present, a default {@code @Priority} is
 * assumed.
 * 
 * 
 */
final class TypePriorityComparator implements Comparator<TypeReflection<?>> {

    /**
     * Holds no state; use instance().
     */
    private TypePriorityComparator() {
        super();
    }

    @Override
    public int compare(TypeReflection<?> o1, TypeReflection<?> o2) {
        Priority p1 = priority(o1);
        Priority p2 = priority(o2);
        // A lower ring sorts first, whatever the values.
        int comparison = Integer.compare(p1.ring(), p2.ring());
        if (comparison == 0) {
            // The arguments are swapped so that, within one ring, a higher value sorts first. For
            // example, values 10 and 5 order 10 before 5.
            comparison = Integer.compare(p2.value(), p1.value());
        }
        if (comparison == 0) {
            /**
             * Default to natural ordering based on type name comparison.
             */
            comparison = o1.compareTo(o2);
        }
        return comparison;
    }

    public static TypePriorityComparator instance() {
        return INSTANCE;
    }

    private Priority priority(TypeReflection<?> type) {
        // Types without the annotation compare as if annotated with @Priority using its default
        // attributes.
        Priority priority = type.getAnnotation(Priority.class);
        if (priority == null) {
            priority = DEFAULT_PRIORITY;
        }
        return priority;
    }

    private static final Priority DEFAULT_PRIORITY = Annotations.instance().literal(Priority.class);

    private static final TypePriorityComparator INSTANCE = new TypePriorityComparator();

}
