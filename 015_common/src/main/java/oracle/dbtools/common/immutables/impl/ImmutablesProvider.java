package oracle.dbtools.common.immutables.impl;

import java.util.Arrays;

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
	public static Iterable<Class<?>> providers() {
		return Arrays.<Class<?>> asList(MapsProvider.class, MultiMapsProvider.class, ListsProvider.class,
				SetsProvider.class);
	}

	@Provides
	public static final class MapsProvider implements Maps<Object, Object> {
		public MapsProvider() {
		}

		@Override
		public <K, V> ImmutableMap.Builder<K, V> builder() {
			return MapBuilder.newInstance(0, Ordering.INSERTION, null);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <K, V> ImmutableMap<K, V> empty() {
			return (ImmutableMap<K, V>) EMPTY_MAP;
		}
	}

	@Provides
	public static final class MultiMapsProvider implements MultiMaps<Object, Object> {
		public MultiMapsProvider() {
		}

		@Override
		public <K, V> ImmutableMultiMap.Builder<K, V> builder() {
			return MultiMapBuilder.newInstance(0);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <K, V> ImmutableMultiMap<K, V> empty() {
			return (ImmutableMultiMap<K, V>) EMPTY_MULTI_MAP;
		}

		@Override
		public <V> ImmutableMultiMap<String, V> caseInsensitive(final ImmutableMultiMap<String, V> map) {
			return new CaseInsensitiveMultiMap.Builder<V>().add(map).build();
		}
	}

	@Provides
	public static final class ListsProvider implements Lists<Object> {
		public ListsProvider() {
		}

		@Override
		public <V> ImmutableList.Builder<V> builder() {
			return new ListBuilder<V>();
		}

		@SuppressWarnings("unchecked")
		@Override
		public <V> ImmutableList<V> empty() {
			return (ImmutableList<V>) ListImpl.EMPTY;
		}
	}

	@Provides
	public static final class SetsProvider implements Sets<Object> {
		public SetsProvider() {
		}

		@Override
		public <V> ImmutableSet.Builder<V> builder() {
			return SetBuilder.newInstance(0, Ordering.INSERTION, null);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <V> ImmutableSet<V> empty() {
			return (ImmutableSet<V>) EMPTY_SET;
		}
	}

	public static final Maps<Object, Object> MAPS = new MapsProvider();
	public static final MultiMaps<Object, Object> MULTI_MAPS = new MultiMapsProvider();
	public static final Lists<Object> LISTS = new ListsProvider();
	public static final Sets<Object> SETS = new SetsProvider();

	private static final ImmutableMap<Object, Object> EMPTY_MAP = MapBuilder.newInstance(0, Ordering.INSERTION, null).build();
	private static final ImmutableMultiMap<Object, Object> EMPTY_MULTI_MAP = MultiMapBuilder.newInstance(0).build();
	private static final ImmutableSet<Object> EMPTY_SET = SetBuilder.newInstance(0, Ordering.INSERTION, null).build();
}
