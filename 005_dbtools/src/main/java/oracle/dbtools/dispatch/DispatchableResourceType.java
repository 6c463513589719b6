/*
 * Ranks dispatchable resource types by a fixed priority rather than by declaration order:
 * user-defined 10, user-enabled 20, built-in overlapping 30, and built-in highest at
 * Integer.MAX_VALUE, with one shared comparator applying that ranking.
 */
package oracle.dbtools.dispatch;

import java.util.Comparator;

public enum DispatchableResourceType implements Comparable<DispatchableResourceType> {
	BUILT_IN_OVERLAPPING_RESOURCE(30),
	BUILT_IN_RESOURCE(Integer.MAX_VALUE),
	USER_DEFINED_RESOURCE(10),
	USER_ENABLED_RESOURCE(20);
	
	private final int priority;
	private static final Comparator<DispatchableResourceType> COMPARATOR;
	
	static {
		COMPARATOR = new PriorityComparator();
	}
	
	DispatchableResourceType(final int priority) {
		this.priority = priority;
	}
	
	public boolean isUserGenerated() {
		return USER_DEFINED_RESOURCE == this || USER_ENABLED_RESOURCE == this;
	}
	
	public static Comparator<DispatchableResourceType> comparator() {
		return COMPARATOR;
	}
	
	public static int compare(DispatchableResourceType o1, DispatchableResourceType o2) {
		return comparator().compare(o1, o2);
	}

	private static final class PriorityComparator implements Comparator<DispatchableResourceType> {
		@Override
		public int compare(DispatchableResourceType o1, DispatchableResourceType o2) {
			// Null ranks below every type and ties only with another null.
			if (o1 == null) {
				if (o2 == null) {
					return 0;
				}
				
				return -1;
			} else if (o2 == null) {
				return 1;
			}
			
			// For example USER_ENABLED_RESOURCE against BUILT_IN_OVERLAPPING_RESOURCE is
			// Integer.compare(20, 30), which gives -1.
			return Integer.compare(o1.priority, o2.priority);
		}
	}
}
