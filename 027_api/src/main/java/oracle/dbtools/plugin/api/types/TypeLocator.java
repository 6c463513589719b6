package oracle.dbtools.plugin.api.types;

import java.util.Set;

/**
 * Selection mechanism for type reflections.
 * 
 * 
 */
public interface TypeLocator {

    /**
     * Selects and returns a reflection of a type for the given class. An
     * exception IllegalArgumentException is thrown if the type is not found.
     * This method is the same as the get method.
     * 
     * @param <T>  The type of object to select.
     * 
     * @param type The class of the object to select.
     * 
     * @return the selected reflection.
     * 
     * @throws IllegalArgumentException If no service can be found for the given.
     * 
     */
    public default <T> TypeReflection<T> forType(Class<T> type) throws IllegalArgumentException {
        // EXACT_TYPE matching selects only reflections whose own class is exactly the given class.
        // Subclasses and implementations are not returned.
        Set<TypeReflection<? extends T>> matches = selectType(TypeQualifier.type(type));
        // A null set and an empty set both mean not found. The message is the canonical name,
        // which is null for anonymous and local classes.
        if (matches == null || matches.isEmpty()) {
            throw new IllegalArgumentException(type.getCanonicalName());
        }
        // Only the first match is used.
        @SuppressWarnings("unchecked")
        TypeReflection<T> result = (TypeReflection<T>) matches.iterator().next();
        return result;
    }

    /**
     * Selects and returns a reflection of a type for the given class. An
     * exception IllegalArgumentException is thrown if the type is not found.
     * This method is the same as the forType method.
     * 
     * @param <T>  The type of object to select.
     * 
     * @param type The class of the object to select.
     * 
     * @return the selected reflection.
     * 
     * @throws IllegalArgumentException If no type can be found for the given.
     * 
     */
    public default <T> TypeReflection<T> get(Class<T> type) throws IllegalArgumentException {
        return forType(type);
    }

    /**
     * Selects the type reflections corresponding to the given qualifier.
     * 
     * @param qualifier The qualifier to use for the selection.
     * 
     * @return the type reflections matching the given qualifier.
     * 
     */
    public <T> Set<TypeReflection<? extends T>> selectType(TypeQualifier<T> qualifier);

}
