package oracle.dbtools.plugin.api.types;

import oracle.dbtools.plugin.api.di.InstanceLocator;

/**
 * Implements loading of service objects with additional support for lazy
 * loading.
 * 
 * @param <T> The type of object to be loaded.
 * 
 */
public abstract class TypeInstantiator<T> {

    /**
     * Creates a new {@code TypeInstantiator}.
     * 
     * @param type The type being instantiated.
     * 
     */
    protected TypeInstantiator(Class<T> type) {
        // Types created through this constructor count as custom.
        this(type, true);
    }

    /**
     * Creates a new {@code TypeInstantiator}.
     * 
     * 
     * @param type The type being instantiated.
     * 
     * @param custom If {@code true} the type is custom.
     * 
     */
    protected TypeInstantiator(Class<T> type, boolean custom) {
        this.type = type;
        this.custom = custom;
    }

    /**
     * Returns the flag given at construction. It is true unless the two-argument constructor was
     * passed false.
     */
    public boolean isCustom() {
        return custom;
    }

    /**
     * Loads an instance of the type using the given locator. This may be a lazy
     * operation depending on the implementation.
     * 
     * @param scope The active scope.
     * 
     * @return the loaded instance.
     * 
     * @throws TypeDependencyNotAvailableException If the service is not
     *                                             currently available.
     */
    public abstract T load(InstanceLocator scope) throws TypeDependencyNotAvailableException;

    public final Class<T> type() {
        return type;
    }

    /**
     * The type is turned into an unnamed PROVIDER qualifier. A cause already reporting that
     * qualifier is returned unchanged rather than wrapped.
     */
    protected final TypeDependencyNotAvailableException notAvailable(Throwable cause) {
        return TypeDependencyNotAvailableException.from(type, cause);
    }

    private final boolean custom;

    private final Class<T> type;

}
