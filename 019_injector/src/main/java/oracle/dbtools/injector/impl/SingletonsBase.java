package oracle.dbtools.injector.impl;

/**
 * Caches singleton instances of object
 *
 */
abstract class SingletonsBase {
	/**
	 * @return The instance that was already cached, or <code>null</code> if
	 * the given instance was cached.
	 */
	protected abstract Object cache(Class<?> type, Object instance);

	/** Returns an existing cached object, or null */
	protected abstract Object existing(Class<?> type);
		
	/** Instantiates a new instance of the given type */
	protected abstract Object newInstance(Class<?> type);
	
	/**
	 * Given a type, this method gets the singleton instance of that type
	 * for this scope, creating the instance if necessary. If the type is
	 * a singleton in a parent scope, then calls to this method will get
	 * the instance from that scope.
	 */
	final Object get(Class<?> type) {
		Object instance = this.existing(type);
		
		if (instance == null) {  // none cached yet

			// Determine if singleton instances for the given type
			// should be created in this scope.
			boolean useThisScope = createInThisScope(type);

			if (useThisScope) {
				instance = newInstance(type);
				if (instance == null) {
					// A factory returning null is treated as a failure, because null in the cache
					// means "not yet created".
					throw new IllegalStateException(type.toString());
				}

				// Two threads can both reach this point and both call newInstance; only one result
				// is kept, so the losing instance is discarded.
				Object existing = cache(type, instance);
				if (existing != null) {
					instance = existing;
				}
			} else {
				// Only reached when parent is non-null, since createInThisScope is always true for
				// the root scope.
				instance = parent.get(type);
			}
		}

		return instance;
	}
	
	final SingletonAnnotations singletonAnnotations;
	
	/**
	 * @param parent Must not be <code>null</code>; its singleton annotations are reused.
	 */
	SingletonsBase(SingletonsBase parent) {
		// Dereferences parent, so this constructor cannot create a root scope.
		this(parent, parent.singletonAnnotations);
	}
	
	SingletonsBase(SingletonsBase parent, SingletonAnnotations singletonAnnotations) {
		this.parent = parent;
		this.singletonAnnotations = singletonAnnotations;
	}

	protected SingletonsBase parent() {
		return parent;
	}

	private final boolean createInThisScope(Class<?> type) {
		// The root scope creates every type itself, whatever the annotations say.
		return parent == null || singletonAnnotations.createInThisScope(type);
	}

	private final SingletonsBase parent;
}
