/*
 * Chooses the constructor through which a class is to be instantiated and memoizes that choice in
 * a Guava loading cache. Two more caches hold each constructor's generic parameter types and
 * parameter annotations. A class is first screened by instantiable; the loader then prefers a
 * constructor that Reflections reports as carrying javax.inject.Inject and falls back to a public
 * no-argument constructor. All three caches hold keys and values weakly, so entries may vanish
 * once unreferenced and are loaded again on the next request.
 */
package oracle.dbtools.common.reflect;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import javax.inject.Inject;

import oracle.dbtools.common.util.Reflections;

public class Constructors {
  
  private final LoadingCache<Class<?>, Constructor<?>> constructors;
  private final LoadingCache<Constructor<?>, Type[]> genericParameterTypes;
  /**
   * Guava's weakKeys makes these caches compare keys by identity, so a hit requires the very same
   * Constructor or Class instance that was used to load the entry.
   */
  private final LoadingCache<Constructor<?>, Annotation[][]> parameterAnnotations = CacheBuilder.newBuilder().weakKeys().weakValues().build(new ParameterAnnotationsLoader());
  public Constructors() {
    this.genericParameterTypes = CacheBuilder.newBuilder().weakKeys().weakValues().build(new GenericParameterTypesLoader());
    this.constructors = CacheBuilder.newBuilder().weakKeys().weakValues().build(new ConstructorLoader());
  }
  @SuppressWarnings("unchecked")
  public <T> Constructor<T> constructor(Class<T> type) {
    // Primitives, arrays, interfaces and abstract classes are rejected before the cache is
    // consulted, e.g. constructor(Runnable.class) throws IllegalArgumentException carrying
    // "java.lang.Runnable".
    if(!instantiable(type)) {
      throw new IllegalArgumentException(type.getName());
    }
    // A failure inside the loader reaches the caller wrapped in Guava's
    // UncheckedExecutionException, and a failed load is not cached, so a later call tries again.
    Constructor<?> ctor = constructors.getUnchecked(type);
    // The cache is keyed by the class itself, so the stored constructor belongs to type and the
    // cast matches it.
    Constructor<T> constructor = (Constructor<T>)ctor;
    return constructor;
  }

  public Type[] getGenericParameterTypes(Constructor<?> ctor) {
    return genericParameterTypes.getUnchecked(ctor);
  }
  public Annotation[][] getParameterAnnotations(Constructor<?> ctor) {
    return parameterAnnotations.getUnchecked(ctor);
  }
  private final static class GenericParameterTypesLoader extends CacheLoader<Constructor<?>, Type[]> {

    @Override
    public Type[] load(Constructor<?> key) throws Exception {
      return key.getGenericParameterTypes();
    }

  }
  private <T> boolean instantiable(Class<T> type) {
    return !type.isPrimitive() && !type.isArray() && !type.isInterface() && !Modifier.isAbstract(type.getModifiers());
  }
  private final static class ParameterAnnotationsLoader extends CacheLoader<Constructor<?>, Annotation[][]> {

    @Override
    public Annotation[][] load(Constructor<?> key) throws Exception {
      return key.getParameterAnnotations();
    }

  }
  private final static class ConstructorLoader extends CacheLoader<Class<?>, Constructor<?>> {

    @Override
    public Constructor<?> load(Class<?> type) throws Exception {
      Constructor<?> ctor = annotatedConstructor(type);
      if(ctor == null) {
        return defaultConstructor(type);
      }
      return ctor;
    }
    Constructor<?> annotatedConstructor(Class<?> type) {
      Constructor<?>[] constructors = getInjectConstructors(type);
      // With no Inject-annotated constructor the loader falls back to defaultConstructor; when
      // several are reported, the first in the returned array is chosen.
      if(constructors.length == 0) {
        return null;
      }
      Constructor<?> constructor = constructors[0];
      return constructor;
    }


    private Constructor<?>[] getInjectConstructors(Class<?> type) {
      Constructor<?>[] ctors = Reflections.getConstructorsAnnotatedWith(type, Inject.class);
      return ctors;
    }


    private <T> Constructor<T> defaultConstructor(Class<T> type) throws IllegalArgumentException {
      try {
        Constructor<T> ctor = type.getDeclaredConstructor();
        // A declared no-argument constructor that is private, protected or package-private is
        // refused just like a missing one, both as IllegalArgumentException naming the class.
        if(Modifier.isPublic(ctor.getModifiers())) {
          return ctor;
        } else {
          throw new IllegalArgumentException(type.getName());
        }
      } catch (NoSuchMethodException e) {
        throw new IllegalArgumentException(type.getName(), e);
      }
    }
    
  }

}
