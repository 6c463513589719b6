/*
 * Holds the fixed, ordered list of module classes that a module needs loaded before it. It is
 * built through of and read by iterating, which yields the classes in the order they were given.
 */
package oracle.dbtools.plugin.api.di;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The modules a module needs loaded before it, in order.
 */
public final class ModuleDependencies implements Iterable<Class<? extends DependencyInjectionModule>> {

	ModuleDependencies(List<Class<? extends DependencyInjectionModule>> modules) {
		this.modules = Collections.unmodifiableList(modules);
	}

	@Override
	public Iterator<Class<? extends DependencyInjectionModule>> iterator() {
		return modules.iterator();
	}

	@Override
	public String toString() {
		return modules.toString();
	}

	@SafeVarargs
	static ModuleDependencies of(Class<? extends DependencyInjectionModule>... modules) {
		// The varargs array is cloned before Arrays.asList wraps it, so later changes to the
		// caller's array cannot show through the unmodifiable list.
		return new ModuleDependencies(Arrays.asList(modules.clone()));
	}

	private final List<Class<? extends DependencyInjectionModule>> modules;
}
