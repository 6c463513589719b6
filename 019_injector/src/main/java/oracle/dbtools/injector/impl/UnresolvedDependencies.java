package oracle.dbtools.injector.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.types.TypeDependency;

/**
 * Finds dependencies given by the class that cannot be resolved
 *
 */
class UnresolvedDependencies implements Visitor<Class<?>, TypeDependency> {
	@Override
	public TraversalStatus visit(Edge<Class<?>, TypeDependency> edge) {

		TypeDependency dep = edge.value();
		if (TypeDependency.Kind.REQUIRED == dep.kind()) {
			// A destination with no outgoing edges is a leaf: nothing further in the graph can
			// satisfy it.
			boolean pointsAtTerminalNode = edge.destination().edges().isEmpty();
			if (pointsAtTerminalNode) {
				Class<?> provider = (Class<?>) edge.destination().value();

				// a terminal provider outside the graph must be supplied externally
				boolean external = !graph.contains(provider);
				if (external) {
					// Looked up by qualifier alone; an unavailable external is recorded with a
					// null provider.
					if (!externals.select(dep.qualifier()).isAvailable()) {
						this.unresolved.add(new DependencyArc(dep, null));
					}
				}
			}

			return TraversalStatus.CONTINUE;
		}

		// A non-REQUIRED edge aborts the traversal, so optional dependencies are not searched
		// further.
		return TraversalStatus.ABORT;
	}

	List<DependencyArc> unresolved() {
		return this.unresolved;
	}

	/**
	 * Finds REQUIRED dependencies in the given graph that are not fulfilled.
	 *
	 * @param graph Must not be <code>null</code>.
	 */
	UnresolvedDependencies(DependencyGraph graph, Class<?> type, InstanceLocator externals) {
		Objects.requireNonNull(graph);
		Objects.requireNonNull(type);
		Objects.requireNonNull(externals);

		this.graph = graph;
		this.externals = externals;
		this.unresolved = new ArrayList<>();

		// The traversal runs inside the constructor, so unresolved() is complete as soon as
		// construction returns.
		int index = graph.graph().index(type);
		graph.graph().preOrderTraversal(this, index);
	}

	private final DependencyGraph graph;
	private final InstanceLocator externals;
	private final List<DependencyArc> unresolved;
}
