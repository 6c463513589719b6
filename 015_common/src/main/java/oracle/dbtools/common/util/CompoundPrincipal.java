package oracle.dbtools.common.util;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Several principals standing for one caller, in order of importance; the first is the primary
 * one, whose name is the name of the whole.
 */
public final class CompoundPrincipal implements Principal, Iterable<Principal>, Serializable {

	private CompoundPrincipal(final List<Principal> principals) {
		// Each factory builds a new list that nothing else keeps, so a compound never changes
		// after it is made.
		this.principals = Collections.unmodifiableList(principals);
	}

	public static CompoundPrincipal compound(final Principal... principals) {
		final List<Principal> list = new ArrayList<Principal>();
		for (final Principal p : principals) {
			add(list, p);
		}
		return new CompoundPrincipal(list);
	}

	public static CompoundPrincipal compound(final Iterable<? extends Principal> principals) {
		final List<Principal> list = new ArrayList<Principal>();
		for (final Principal p : principals) {
			add(list, p);
		}
		return new CompoundPrincipal(list);
	}

	/**
	 * The principals of a compound are taken one by one, so compounds do not nest.
	 */
	private static void add(final List<Principal> list, final Principal p) {
		if (p instanceof CompoundPrincipal) {
			// The principals of a compound are already flat, so one level of copying removes all
			// nesting.
			list.addAll(((CompoundPrincipal) p).principals);
		} else if (p != null) {
			list.add(p);
		}
	}

	/**
	 * The first principal of the type, {@code null} if there is none.
	 */
	public <T> T principal(final Class<T> type) {
		for (final Principal p : principals) {
			if (type.isInstance(p)) {
				return type.cast(p);
			}
		}
		return null;
	}

	public Principal primary() {
		// A compound made only of nulls is empty, so it has no primary and its name is null.
		return principals.isEmpty() ? null : principals.get(0);
	}

	/**
	 * A compound where the principals of the type are replaced by the given one, which is added
	 * at the end if there were none.
	 */
	public CompoundPrincipal replace(final Class<?> type, final Principal principal) {
		final List<Principal> list = new ArrayList<Principal>();
		boolean replaced = false;
		for (final Principal p : principals) {
			// Every principal of the type is dropped, and the new one takes the place of the
			// first: replacing B in [A, B1, C, B2] with X gives [A, X, C].
			if (type.isInstance(p)) {
				if (!replaced) {
					// add skips null, so replacing with null just removes every principal of the
					// type.
					add(list, principal);
					replaced = true;
				}
			} else {
				list.add(p);
			}
		}
		if (!replaced) {
			add(list, principal);
		}
		return new CompoundPrincipal(list);
	}

	/**
	 * A compound identifying the caller by the given principals instead of this one's primary
	 * principal; the other principals of this compound follow them.
	 */
	public CompoundPrincipal identifiedAs(final Iterable<? extends Principal> identity) {
		final List<Principal> list = new ArrayList<Principal>();
		for (final Principal p : identity) {
			add(list, p);
		}
		// Only this compound's first principal is dropped: identity [X, Y] on [A, B, C] gives [X,
		// Y, B, C].
		if (principals.size() > 1) {
			list.addAll(principals.subList(1, principals.size()));
		}
		return new CompoundPrincipal(list);
	}

	@Override
	public String getName() {
		final Principal primary = primary();
		return primary == null ? null : primary.getName();
	}

	@Override
	public Iterator<Principal> iterator() {
		return principals.iterator();
	}

	@Override
	public boolean equals(final Object obj) {
		// Order counts, so the same principals in another order are not equal.
		return obj instanceof CompoundPrincipal && ((CompoundPrincipal) obj).principals.equals(principals);
	}

	@Override
	public int hashCode() {
		return principals.hashCode();
	}

	@Override
	public String toString() {
		return principals.toString();
	}

	private final List<Principal> principals;

	private static final long serialVersionUID = 6211720392516840213L;
}
