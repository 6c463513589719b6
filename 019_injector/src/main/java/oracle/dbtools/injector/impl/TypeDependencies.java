package oracle.dbtools.injector.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.plugin.api.types.TypeDependency;

/**
 * Describes all of the edges for a given type
 * 
 *
 */
class TypeDependencies {
	static class Builder {
		public TypeDependencies build() {
			List<DependencyArc> arcs = new ArrayList<>();
			// Arcs come out in first-added order of their dependency, because targets is a
			// LinkedHashMap.
			for(DependencyArc arc : targets.values()) {
				arcs.add(arc);
			}

			return new TypeDependencies(this.type, Collections.unmodifiableList(arcs));
		}

		public Class<?> type() {
			return type;
		}

		/**
		 * Adding a dependency already present appends the provider to a copy of its existing arc
		 * instead of creating a second arc.
		 */
		Builder add(TypeDependency dependency, Class<?> provider) {
			DependencyArc arc = targets.get(dependency);
			if (arc == null) {
				arc = new DependencyArc(dependency, provider);
				targets.put(dependency, arc);
			} else {
				// Arcs are shared with an existing or already built TypeDependencies, so the
				// provider goes to a copy of the arc and leaves those instances unchanged.
				DependencyArc copy = new DependencyArc(dependency, null);
				arc.implementations().forEach(copy::add);
				targets.put(dependency, copy.add(provider));
			}

			return this;
		}
		
		protected Builder(
				Class<?> type) {
			// Delegates through an empty instance so that both constructors set up type and
			// targets in one place.
			this(
				new TypeDependencies(
					type,
					Collections.emptyList()));
		}
		
		protected Builder(TypeDependencies existing) {
			this.type = existing.type();
			for(DependencyArc arc : existing.arcs()) {
				this.targets.put(arc.dependency(), arc);
			}
		}
		
		private final Class<?> type;
		private final Map<TypeDependency, DependencyArc> targets = new LinkedHashMap<>();
	}

	/**
	 * Returns the list of arcs (TypeDependency->provider).
	 */
	public List<DependencyArc> arcs() {
		return arcs;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TypeDependencies other = (TypeDependencies) obj;
		if (arcs == null) {
			if (other.arcs != null)
				return false;
		} else if (!__Iterables.equivalent(arcs, other.arcs))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// hashCode uses the list's own hashCode, which agrees with the order-sensitive equals
		// above for List implementations.
		result = prime * result + ((arcs == null) ? 0 : arcs.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	/**
	 * @return <code>true</code> if there are no dependencies, <code>false</code> otherwise
	 */
	public boolean isEmpty() {
		return arcs.isEmpty();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TypeDependencies [type=");
		builder.append(type);
		builder.append(", arcs=");
		builder.append(arcs);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Returns the type whose dependencies are described.
	 */
	Class<?> type() {
		return type;
	}

	/**
	 * Creates a builder of this type.
	 */
	static Builder builder(Class<?> type) {
		return new Builder(type);
	}

	/**
	 * Creates an instance of this type.
	 */
	TypeDependencies(
			Class<?> type, 
			List<DependencyArc> arcs) {
		this.type = type;
		this.arcs = arcs;
	}
	
	private final List<DependencyArc> arcs;
	private final Class<?> type;
}
