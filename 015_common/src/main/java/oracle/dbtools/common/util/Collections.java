package oracle.dbtools.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * specific helpers for people who really love collections
 */
public abstract class Collections
{
	/**
	 * <p>
	 * Takes <code>collection</code> and calls <code>collection.clone()</code>. If there is no <code>public</code> <code>clone()</code> method, an illegal state exception is thrown. Once
	 * cloned, the clone is cast to the compile time type of <code>collection</code> and returned. If any error occurs during any part of this, an runtime exception is thrown.
	 * </p>
	 * <p>
	 * It is up to the catcher of the runtime error to handle it, if it even needs to, and to discover a problem with the <code>clone()</code> operation. It is used when the type is known, but
	 * only <code>Collection</code> is available.
	 * </p>
	 * 
	 * @param <E>
	 *            the element type
	 * @param <C>
	 *            the collection type
	 * @param collection
	 *            the collection to clone
	 * @return a copy, pased as the compile time type.
	 */
	@SuppressWarnings( "unchecked")
	public static <E, C extends Collection<E>> C clone(C collection)
	{
		try
		{
			// getMethod finds only public methods, so a class whose clone() is only inherited from
			// Object as protected ends up in the NoSuchMethodException branch.
			Method m = collection.getClass().getMethod("clone");
			if (!Modifier.isPublic(m.getModifiers()))
			{
				throw new IllegalStateException(collection.getClass() + " is not cloneable");
			}
			// The cast is unchecked; a clone() returning another type fails later at the caller's
			// use site.
			return (C) m.invoke(collection);
		}
		catch (SecurityException e)
		{
			throw new RuntimeException(e);
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalStateException(collection.getClass() + " is not cloneable", e);
		}
		catch (IllegalArgumentException e)
		{
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Mutates and returns the given set; the iterator is drained to the end.
	 */
	public static <T> Set<T> removeAll(Set<T> items, Iterator<T> iterator)
	{
		while (iterator.hasNext()) items.remove(iterator.next());
		return items;
	}

	/**
	 * Returns null for a null list, not an empty iterator.
	 */
	public static <T> Iterator<T> reverseIterator(List<T> items)
	{
		if (items == null)
			return null;

		return new ReverseListIterator<>(items);
	}

	private static final class ReverseListIterator<T> extends AbstractIterator<T>
	{
		private final ListIterator<T> items;

		private ReverseListIterator(List<T> items)
		{
			// Starting the list iterator at size() lets previous() walk from the last element to
			// the first.
			this.items = items.listIterator(items.size());
		}

		@Override
		public String toString()
		{
			return items.toString();
		}

		@Override
		protected T advance()
		{
			// Null marks the end, so a null element in the list probably ends iteration early,
			// depending on AbstractIterator.
			if (items.hasPrevious())
				return items.previous();
			return null;
		}
	}

	/**
	 * handles <code>null</code> map and returns an empty one to make the caller's life easier.
	 * 
	 * @param <K>
	 *            key type
	 * @param <V>
	 *            value type
	 * @param map
	 *            the map instance
	 * @return an unmodifiable instance
	 */
	public static <K, V> Map<K, V> unmodifiableMap(Map<K, V> map)
	{
		// The result is a view, not a copy: later changes to the map still show through it.
		return map == null ? java.util.Collections.<K, V> emptyMap() : java.util.Collections.unmodifiableMap(map);
	}

	/**
	 * handles <code>null</code> list and returns an empty one to make the caller's life easier.
	 * 
	 * @param <V>
	 *            the element type
	 * @param list
	 *            the list instance
	 * @return an unmodifiable instance
	 */
	public static <V> List<V> unmodifiableList(List<V> list)
	{
		// A view, like unmodifiableMap: later changes to the list still show through it.
		return list == null ? java.util.Collections.<V> emptyList() : java.util.Collections.unmodifiableList(list);
	}

	/**
	 * 
	 * @param <K>
	 * @param <V>
	 * @param map
	 * @return null or empty map
	 */
	public static <K, V> boolean isEmpty(Map<K, V> map)
	{
		return map == null ? true : map.isEmpty();
	}

	/**
	 * 
	 * @param <V>
	 * @param list
	 * @return null or empty list
	 */
	public static <V> boolean isEmpty(List<V> list)
	{
		return list == null ? true : list.isEmpty();
	}
}
