package oracle.dbtools.plugin.api.types;

import java.util.function.Supplier;

import javax.inject.Provider;

/**
 * API for providing objects for injection.
 * 
 * <p>
 * Unlike defining an object directly, the use of a provider allows the
 * instantiation to be delayed until the time when the object is used.
 * </p>
 * 
 */
public interface TypeProvider<T> extends Provider<T>, Supplier<T> {

    /**
     * Returns a provided instance.
     * 
     * @return a provided instance.
     */
    @Override
    public T get();

}
