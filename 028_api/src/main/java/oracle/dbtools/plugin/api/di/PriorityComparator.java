package oracle.dbtools.plugin.api.di;

import java.util.Comparator;

import oracle.dbtools.plugin.api.di.annotations.Priority;

/**
 * Orders classes by their {@link Priority}: lower rings first, then higher values, then by name.
 * A class without the annotation, or a null class, has the default priority.
 */
public class PriorityComparator implements Comparator<Class<?>> {

	@Override
	public int compare(Class<?> o1, Class<?> o2) {
		final Priority p1 = priority(o1);
		final Priority p2 = priority(o2);
		int comparison = Integer.compare(p1.ring(), p2.ring());
		if (comparison == 0) {
			// Arguments are swapped so that a higher value sorts first.
			comparison = Integer.compare(p2.value(), p1.value());
		}
		if (comparison == 0) {
			// Names break ties so classes of equal priority still get a fixed order. A null class,
			// named "", sorts before any named class.
			comparison = name(o1).compareTo(name(o2));
		}
		return comparison;
	}

	private static String name(Class<?> type) {
		return type == null ? "" : type.getName();
	}

	private static Priority priority(Class<?> type) {
		final Priority priority = type == null ? null : type.getAnnotation(Priority.class);
		return priority == null ? DEFAULT_PRIORITY : priority;
	}

	private static final Priority DEFAULT_PRIORITY = Annotations.instance().literal(Priority.class);
}
