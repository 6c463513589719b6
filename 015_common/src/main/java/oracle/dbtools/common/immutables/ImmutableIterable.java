package oracle.dbtools.common.immutables;

import oracle.dbtools.common.util.HasSize;

/**
 * An immutable {@link Iterable}.
 *
 * <p>Class hierarchy design wherein ImmutableIterable extends other immustable interfaces which extend {Iterable}
 * does not meet Liskov Substitution. The following is achievable but awkward:
 *
 * <pre>
 * interface ImmutableIterable&lt;V&gt; implements Immutable&lt;Iterable&lt;V&gt;&gt;, Iterable&lt;V&gt; {
 * //non conforming legal overrides
 *   int size();
 * //additions
 *   ImmutableIterable&lt;V&gt; add(Iterable&lt;V&gt; elements);
 *   ImmutableIterable&lt;V&gt; removeAll(Iterable&lt;V&gt; elements);
 * //... and so forth
 * </pre>
 *
 * We could revisit this design at some point.
 *
 * @param <V> The element type of this {@link Iterable}.
 */
public interface ImmutableIterable<V> extends Iterable<V> {

	/**
	 * Provides an iteration method for which removal is not supported
	 */
	@Override
	ImmutableIterator<V> iterator();

	/**
	 * A mutable {@link ImmutableIterable}.
	 *
	 * @param <V> The type of value held by the resulting {@link ImmutableIterable}.
	 */
	interface Builder<V> extends Immutable.Builder<ImmutableIterable<V>>, HasSize {

		/**
		 * Builders are the only route to a different content; each call mutates the builder, not
		 * any built instance.
		 */
		Builder<V> add(Iterable<V> items);
		
		Builder<V> add(V item);
		
		/**
		 * Each build() yields an instance that later builder changes do not alter.
		 */
		@Override
		ImmutableIterable<V> build();
		
		Builder<V> clear();
		
		Builder<V> remove(Iterable<V> items);
		
		Builder<V> remove(Object item);
		
	}
	
}
