/*
 * Turns Java values into graph nodes one level at a time. A map or ImmutableBean is wrapped in a
 * MapNode, and an iterable or array is copied into a list behind an IterableContainer. Their
 * children are left as they are, so code walking the graph calls adapt again on each child.
 * isLegal names the types such a walk accepts. Map entries and bean properties go into
 * ImmutableMaps made by the builder from the Maps passed to the constructor.
 */
package oracle.dbtools.objects.impl;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.objects.ImmutableBean;
import oracle.dbtools.objects.IterableContainer;
import oracle.dbtools.objects.MapContainer;
import oracle.dbtools.objects.ObjectGraphs;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The {@link ObjectGraphs} service.
 */
@Provides
public class ObjectGraphsProvider implements ObjectGraphs {

	public ObjectGraphsProvider() {
		// Falls back to the default immutable maps factory.
		this(Immutables.maps());
	}

	public ObjectGraphsProvider(final Maps<String, Object> maps) {
		this.maps = maps;
	}

	@Override
	public boolean isLegal(final Class<?> type) {
		// Boolean is compared exactly because it is final; the other checks also accept subtypes,
		// e.g. a StringBuilder as a CharSequence or a java.sql.Timestamp as a Date.
		return CharSequence.class.isAssignableFrom(type) || Number.class.isAssignableFrom(type)
				|| Boolean.class == type || Date.class.isAssignableFrom(type) || type.isEnum()
				|| Map.class.isAssignableFrom(type) || Iterable.class.isAssignableFrom(type) || type.isArray()
				|| ImmutableBean.class.isAssignableFrom(type) || MapContainer.class.isAssignableFrom(type)
				|| IterableContainer.class.isAssignableFrom(type);
	}

	@Override
	public Object adapt(final Object value) {
		// Values that are already nodes pass through, so adapting a node a second time returns it
		// unchanged.
		if (value == null || value instanceof MapContainer || value instanceof IterableContainer) {
			return value;
		}
		if (value instanceof Map) {
			final ImmutableMap.Builder<String, Object> b = maps.builder();
			for (final Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				// Keys are turned into text with String.valueOf: the key 1 becomes "1", and a null
				// key becomes "null".
				b.add(String.valueOf(e.getKey()), e.getValue());
			}
			return new MapNode(b.build());
		}
		if (value instanceof ImmutableBean) {
			return new MapNode(properties(value));
		}
		if (value instanceof Iterable) {
			// Copied at once, so later changes to the source do not show, and a one-shot iterable
			// can be walked more than once.
			final List<Object> items = new ArrayList<Object>();
			for (final Object item : (Iterable<?>) value) {
				items.add(item);
			}
			return (IterableContainer<Object>) () -> items;
		}
		if (value.getClass().isArray()) {
			final List<Object> items = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(value); ++i) {
				items.add(Array.get(value, i));
			}
			return (IterableContainer<Object>) () -> items;
		}
		// An enum becomes its constant name, e.g. RED gives "RED".
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		return value;
	}

	private ImmutableMap<String, Object> properties(final Object bean) {
		final ImmutableMap.Builder<String, Object> b = maps.builder();
		try {
			// Stopping introspection at Object leaves out getClass, which would otherwise appear
			// as a property named class.
			final BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
			for (final PropertyDescriptor p : info.getPropertyDescriptors()) {
				if (p.getReadMethod() != null) {
					final Object v = p.getReadMethod().invoke(bean);
					// Properties whose getter returns null are left out of the map.
					if (v != null) {
						b.add(p.getName(), v);
					}
				}
			}
		} catch (final IntrospectionException | IllegalAccessException | InvocationTargetException e) {
			// Reflection failures are rethrown unchecked, since adapt declares no checked
			// exceptions.
			throw UnrecoverableException.unrecoverable(e);
		}
		return b.build();
	}

	private static final class MapNode implements MapContainer<Object> {
		MapNode(final ImmutableMap<String, Object> values) {
			this.values = values;
		}

		@Override
		public Set<String> keySet() {
			return values.keySet();
		}

		@Override
		public Object get(final String key) {
			return values.get(key);
		}

		@Override
		public String toString() {
			return values.toString();
		}

		private final ImmutableMap<String, Object> values;
	}

	private final Maps<String, Object> maps;
}
