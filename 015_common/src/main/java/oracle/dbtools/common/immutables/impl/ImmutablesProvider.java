/*
 * Implements the four factory interfaces (maps, multimaps, lists, sets) with Object types, so the
 * raw-typed Immutables accessors can serve any element type. Each nested class carries @Provides
 * and a public no-argument constructor so the dependency injection framework can create it. The
 * static singletons below are what Immutables hands out. Each empty() call returns one shared
 * instance built when the class loads.
 */
package oracle.dbtools.common.immutables.impl;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Lists;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.common.immutables.MultiMaps;
import oracle.dbtools.common.immutables.Sets;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes the immutable collections: one provider each for the {@link Maps}, {@link MultiMaps},
 * {@link Lists} and {@link Sets} services.
 */
public final class ImmutablesProvider {

	private ImmutablesProvider() {
	}

	/**
	 * The provider types to register with the dependency injection framework.
	 */
	public static Class<?>[] providers() {
		// A new array is returned on each call, so a caller may change it without affecting
		// others.
		return new Class<?>[] { MapsProvider.class, MultiMapsProvider.class, ListsProvider.class, SetsProvider.class };
	}

	@Provides
	public static final class MapsProvider implements Maps<Object, Object> {
		public MapsProvider() {
		}

		@Override
		public ImmutableMap.Builder<Object, Object> builder() {
			// New map builders start at size hint zero with insertion ordering.
			return MapBuilder.newInstance(0, Ordering.INSERTION, null);
		}

		@Override
		public ImmutableMap<Object, Object> empty() {
			return EMPTY_MAP;
		}

		@Override
		public ImmutableMap<Object, Object> map(final Object... keysAndValues) {
			final ImmutableMap.Builder<Object, Object> b = builder();
			// Arguments are taken in pairs, and a trailing odd argument is ignored: with ("a", 1,
			// "b") only a→1 is added.
			for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
				b.add(text(keysAndValues[i]), text(keysAndValues[i + 1]));
			}
			return b.build();
		}

		private static Object text(final Object value) {
			// Any CharSequence becomes a String, so a StringBuilder key matches a String key of
			// the same text.
			return value instanceof CharSequence ? value.toString() : value;
		}
	}

	@Provides
	public static final class MultiMapsProvider implements MultiMaps<Object, Object> {
		public MultiMapsProvider() {
		}

		@Override
		public ImmutableMultiMap.Builder<Object, Object> builder() {
			return MultiMapBuilder.newInstance(0);
		}

		@Override
		public ImmutableMultiMap<Object, Object> empty() {
			return EMPTY_MULTI_MAP;
		}

		@Override
		public ImmutableMultiMap<String, Object> caseInsensitive(final ImmutableMultiMap<String, Object> map) {
			// Copies every entry into a new case-insensitive map; the argument is left as it is.
			return new CaseInsensitiveMultiMap.Builder<Object>().add(map).build();
		}
	}

	@Provides
	public static final class ListsProvider implements Lists<Object> {
		public ListsProvider() {
		}

		@Override
		public ImmutableList.Builder<Object> builder() {
			return new ListBuilder<Object>();
		}

		@Override
		public ImmutableList<Object> empty() {
			return ListImpl.EMPTY;
		}
	}

	@Provides
	public static final class SetsProvider implements Sets<Object> {
		public SetsProvider() {
		}

		@Override
		public ImmutableSet.Builder<Object> builder() {
			return SetBuilder.newInstance(0, Ordering.INSERTION, null);
		}

		@Override
		public ImmutableSet<Object> empty() {
			return EMPTY_SET;
		}
	}

	/**
	 * Instances used by Immutables; the framework may create more through the public constructors.
	 */
	public static final Maps<Object, Object> MAPS = new MapsProvider();
	public static final MultiMaps<Object, Object> MULTI_MAPS = new MultiMapsProvider();
	public static final Lists<Object> LISTS = new ListsProvider();
	public static final Sets<Object> SETS = new SetsProvider();

	/**
	 * Immutable, so one empty instance can be shared by every caller and every type parameter.
	 */
	private static final ImmutableMap<Object, Object> EMPTY_MAP = MapBuilder.newInstance(0, Ordering.INSERTION, null).build();
	private static final ImmutableMultiMap<Object, Object> EMPTY_MULTI_MAP = MultiMapBuilder.newInstance(0).build();
	private static final ImmutableSet<Object> EMPTY_SET = SetBuilder.newInstance(0, Ordering.INSERTION, null).build();
}
