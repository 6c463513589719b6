package oracle.dbtools.common.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.UnrecoverableException;

/**
 * Reflection helpers that turn the checked reflection exceptions into
 * {@link UnrecoverableException}s.
 */
public final class Reflections {

	private Reflections() {
	}

	public static Class<?> clazz(final String name) {
		try {
			return Class.forName(name);
		} catch (final ClassNotFoundException e) {
			throw UnrecoverableException.unrecoverable(e);
		}
	}

	/**
	 * The field of the type or one of its super classes, made accessible.
	 */
	public static Field field(final Class<?> type, final String name) throws NoSuchFieldException {
		for (Class<?> t = type; t != null; t = t.getSuperclass()) {
			try {
				final Field f = t.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (final NoSuchFieldException e) {
				// try the super class
			}
		}
		throw new NoSuchFieldException(type.getName() + "." + name);
	}

	public static Object fieldValue(final Object instance, final Field field) {
		try {
			field.setAccessible(true);
			return field.get(instance);
		} catch (final IllegalAccessException e) {
			throw UnrecoverableException.unrecoverable(e);
		}
	}

	public static void fieldValue(final Object instance, final String name, final Object value) {
		try {
			field(instance.getClass(), name).set(instance, value);
		} catch (final IllegalAccessException | NoSuchFieldException e) {
			throw UnrecoverableException.unrecoverable(e);
		}
	}

	public static Constructor<?>[] getConstructorsAnnotatedWith(final Class<?> type,
			final Class<? extends Annotation> annotation) {
		final List<Constructor<?>> found = new ArrayList<Constructor<?>>();
		for (final Constructor<?> c : type.getDeclaredConstructors()) {
			if (c.isAnnotationPresent(annotation)) {
				found.add(c);
			}
		}
		return found.toArray(new Constructor<?>[found.size()]);
	}

	public static Method method(final Class<?> type, final String name, final Class<?>... parameterTypes) {
		try {
			return type.getMethod(name, parameterTypes);
		} catch (final NoSuchMethodException e) {
			throw UnrecoverableException.unrecoverable(e);
		}
	}

	public static <T> T newInstance(final Class<T> type) {
		try {
			final Constructor<T> c = type.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (final ReflectiveOperationException e) {
			throw UnrecoverableException.unrecoverable(e);
		}
	}
}
