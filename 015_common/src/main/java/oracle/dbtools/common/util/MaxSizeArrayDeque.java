package oracle.dbtools.common.util;

import java.util.ArrayDeque;

/**
 * A deque holding at most a given number of elements: adding to a full deque drops the element at
 * the other end.
 */
public class MaxSizeArrayDeque<E> extends ArrayDeque<E> {

	public MaxSizeArrayDeque(final int maxSize) {
		super(maxSize);
		this.maxSize = maxSize;
	}

	@Override
	public void addFirst(final E e) {
		// Adding at the front evicts from the back, and adding at the back evicts from the front,
		// so the newly added end is kept.
		if (size() >= maxSize) {
			pollLast();
		}
		super.addFirst(e);
	}

	@Override
	public void addLast(final E e) {
		if (size() >= maxSize) {
			pollFirst();
		}
		super.addLast(e);
	}

	/**
	 * Offers always succeed, since a full deque evicts instead of refusing.
	 */
	@Override
	public boolean offerFirst(final E e) {
		addFirst(e);
		return true;
	}

	@Override
	public boolean offerLast(final E e) {
		addLast(e);
		return true;
	}

	private final int maxSize;

	private static final long serialVersionUID = 3958234862049108834L;
}
