package oracle.dbtools.common.immutables;

import java.util.Collection;

/**
 * An immutable {@link Collection}.
 *
 * <p>Class hierarchy design wherein ImmutableCollection extends other immutable interfaces which extend Collection
 * does not meet Liskov Substitution. The following is achievable but awkward:
 *
 * <pre>
 * interface ImmutableCollection&lt;V&gt; implements Immutable&lt;Collection&lt;V&gt;&gt;, Collection&lt;V&gt; {
 * //non conforming legal overrides
 *   int size();
 * //additions
 *   ImmutableCollection&lt;V&gt; addAll(Collection&lt;V&gt; elements);
 *   ImmutableCollection&lt;V&gt; removeAll(Collection&lt;V&gt; elements);
 * //... and so forth
 * </pre>
 *
 * We could revisit this design at some point.
 *
 * @param <V> The element type of this {@link Collection}.
 */
public interface ImmutableCollection<V> extends Collection<V>, ImmutableIterable<V>, Immutable {

	/**
	 * Not supported
	 *
	 * @param item Unused
	 * @return <tt>true</tt> if this precludes this collection.
	 */
	@Override
	@Deprecated
	boolean add(V item) throws UnsupportedOperationException;

	/**
	 * Not supported
	 *
	 * @param c Unused
	 * @return <tt>true</tt> if this precludes this collection.
	 */
	@Override
	@Deprecated
	boolean addAll(Collection<? extends V> c) throws UnsupportedOperationException;

	/**
	 * Not supported
	 *
	 * @throws UnsupportedOperationException Always
	 */
	@Override
	@Deprecated
	void clear() throws UnsupportedOperationException;

	/**
	 * Provides an iteration method for which removal is not supported
	 */
	@Override
	ImmutableIterator<V> iterator();

	/**
	 * Not supported
	 *
	 * @param item Unused
	 * @return <tt>true</tt> if this precludes this collection.
	 */
	@Override
	@Deprecated
	boolean remove(Object item) throws UnsupportedOperationException;

	/**
	 * Not supported
	 *
	 * @param c Unused
	 * @return <tt>true</tt> if this precludes this collection.
	 */
	@Override
	@Deprecated
	boolean removeAll(Collection<?> c) throws UnsupportedOperationException;

	/**
	 * Not supported
	 *
	 * @param c Unused
	 * @return <tt>true</tt> if this precludes this collection.
	 */
	@Override
	@Deprecated
	boolean retainAll(Collection<?> c) throws UnsupportedOperationException;

	/**
	 * A mutable {@link ImmutableCollection}.
	 * 
	 * @param <V> The type of value held by the resulting {@link ImmutableCollection}.
	 */
	interface Builder<V> extends ImmutableIterable.Builder<V> {

		/**
		 * Builder methods return the builder so calls can be chained before build().
		 */
		@Override
		Builder<V> add(Iterable<V> items);
		
		@Override
		Builder<V> add(V item);
		
		/**
		 * Narrows the result so builders of collections yield ImmutableCollection rather than
		 * ImmutableIterable.
		 */
		@Override
		ImmutableCollection<V> build();
		
		@Override
		Builder<V> clear();
		
		@Override
		Builder<V> remove(Iterable<V> items);
		
		/**
		 * Takes Object, matching Collection.remove, so items of any type may be passed.
		 */
		@Override
		Builder<V> remove(Object item);
		
	}
	
}
