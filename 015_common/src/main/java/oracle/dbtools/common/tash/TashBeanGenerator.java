package oracle.dbtools.common.tash;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import oracle.dbtools.common.util.Lookup;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads the values templates refer to from their context objects: map entries, lookups, bean
 * properties, public fields or methods without parameters.
 */
@Provides
public class TashBeanGenerator {

	public TashBeanGenerator() {
	}

	/**
	 * The value named {@code name} in the context, or {@link #MISSING} if the context has none.
	 */
	public Object value(final Object context, final String name) {
		// MISSING rather than null, so callers can tell an absent value from a present null.
		if (context == null) {
			return MISSING;
		}
		if (context instanceof Map) {
			final Map<?, ?> map = (Map<?, ?>) context;
			// containsKey matters: a key mapped to null gives null, while an absent key gives
			// MISSING.
			return map.containsKey(name) ? map.get(name) : MISSING;
		}
		if (context instanceof Lookup) {
			final Object value = ((Lookup<?>) context).get(name);
			// A lookup cannot tell null from absent, so a null value counts as MISSING.
			return value == null ? MISSING : value;
		}
		try {
			final BeanInfo info = Introspector.getBeanInfo(context.getClass());
			// A bean property wins over a public field, which wins over a method of the same name.
			for (final PropertyDescriptor p : info.getPropertyDescriptors()) {
				if (p.getName().equals(name) && p.getReadMethod() != null) {
					return invoke(p.getReadMethod(), context);
				}
			}
			for (final Field f : context.getClass().getFields()) {
				if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) {
					return f.get(context);
				}
			}
			// With no such public method, NoSuchMethodException is caught below and gives MISSING;
			// void and static methods also give MISSING.
			final Method m = context.getClass().getMethod(name);
			if (m.getReturnType() != void.class && !Modifier.isStatic(m.getModifiers())) {
				return invoke(m, context);
			}
		} catch (final IntrospectionException | IllegalAccessException | NoSuchMethodException e) {
			// not a property of this context
		}
		return MISSING;
	}

	private static Object invoke(final Method m, final Object target) throws IllegalAccessException {
		try {
			// Needed for public methods of non-public classes, such as anonymous ones. A refused
			// access throws a RuntimeException, which gives MISSING.
			m.setAccessible(true);
			return m.invoke(target);
		} catch (final InvocationTargetException | RuntimeException e) {
			// Exceptions from the called method are hidden; the value counts as MISSING.
			return MISSING;
		}
	}

	/**
	 * Stands for a value the context does not have.
	 */
	public static final Object MISSING = new Object();
}
