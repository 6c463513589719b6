/*
 * Turns a graph into GraphViz dot text. TextRendererImpl only holds an edge checker, an edge
 * formatter and a vertex formatter, and using(StringBuilder) passes them to a new GraphVizRenderer
 * that writes into the given builder. The calls must come in this order: using, then any render
 * calls, then done. RendererBase breaks vertices, arrays and iterables down into one render call
 * per vertex or per outbound edge, and GraphVizRenderer writes each of those calls as a single dot
 * statement.
 */
package oracle.dbtools.injector.impl;

import java.util.Collection;

/**
 * Renders a graph in text form.
 *
 */
class TextRendererImpl<V, E> implements TextRenderer<V, E> {
	public static class GraphVizRenderer<V, E> extends RendererBase<V, E> {
		/**
		 * Creates a new rendering engine.
		 *
		 * @param text Must not be <code>null</code>
		 * @param edgeChecker Decides which edges are drawn solid
		 * @param edgeFormatter Formats the edge labels
		 * @param vertexFormatter Formats the vertex names
		 */
		protected GraphVizRenderer(StringBuilder text,
								   EdgeChecker<V, E> edgeChecker,
								   EdgeFormatter<V, E> edgeFormatter,
								   VertexFormatter<V> vertexFormatter) {
			super(text, edgeChecker, edgeFormatter, vertexFormatter);

			// The header is written as soon as the renderer is built, so every call to using on
			// the same builder starts another digraph block; the block stays open until done
			// appends the closing brace.
			text.append("digraph g {\n");
		}

		@Override
		public StringBuilder done() {
			text.append("}");

			return text;
		}

		@Override
		public GraphVizRenderer<V, E> render(V orphan) {
			text.append("\t");
			text.append(this.vertexToString(orphan));
			text.append(";\n");

			return this;
		}

		@Override
		public GraphVizRenderer<V, E> render(V from, V to, E using) {
			text.append("\t");
			text.append(this.vertexToString(from));
			text.append(" -> ");
			text.append(this.vertexToString(to));
			text.append(" [");
			// An edge the checker will not follow is drawn dashed. Every other edge keeps the
			// default solid style. For example, from A to B with label x gives: tab A -> B
			// [style=dashed, label="x"];
			if (!this.edgeChecker.follow(from, using, to)) {
				text.append("style=dashed, ");
			}
			text.append("label=\"");
			text.append(this.edgeToString(using, to));
			text.append("\"];\n");

			return this;
		}
	}

	public abstract static class RendererBase<V, E>  extends EdgeRendererBase<V, E> implements TextRenderer.Renderer<V, E> {
		protected RendererBase(StringBuilder text,
							   EdgeChecker<V, E> edgeChecker,
							   EdgeFormatter<V, E> edgeFormatter,
							   VertexFormatter<V> vertexFormatter)
		{
			super(text, edgeChecker, edgeFormatter, vertexFormatter);
		}

		/** {@inheritDoc} */
		@Override
		public StringBuilder done() {
			// Adds nothing to the text; GraphVizRenderer overrides this to close the digraph.
			return text;
		}

		@Override
		public RendererBase<V, E> render(Iterable<? extends Vertex<V, E>> vertices) {
			for(Vertex<V, E> v : vertices) {
				this.render(v);
			}

			return this;
		}

		@Override
		public abstract RendererBase<V, E> render(V from, V to, E using);

		@Override
		public RendererBase<V, E> render(Vertex<V, E> vertex) {
			V src = vertex.value();
			Collection<Edge<V, E>> edges = vertex.edges();

			// An orphan has no edges to carry its name, so it gets a statement of its own. Any
			// other vertex writes only its outbound edges. A vertex with incoming edges but no
			// outbound ones therefore appears only through the edges that point at it.
			if (vertex.isOrphan()) {
				this.render(src);
			} else {
				V from = src;
				for(Edge<V, E> edge : edges) {
					V to = edge.destination().value();
					E using = edge.value();

					this.render(from, to, using);
				}
			}

			return this;
		}

		@Override
		public RendererBase<V, E> render(Vertex<V, E>[] vertices) {
			for(Vertex<V, E> v : vertices) {
				this.render(v);
			}

			return this;
		}
	}

	/**
	 * Creates a text renderer based on the graphviz (.dot) format
	 */
	protected TextRendererImpl(EdgeChecker<V, E> edgeChecker,
							   EdgeFormatter<V, E> edgeFormatter,
							   VertexFormatter<V> vertexFormatter) {
		this.edgeChecker = edgeChecker;
		this.edgeFormatter = edgeFormatter;
		this.vertexFormatter = vertexFormatter;
	}

	@Override
	public EdgeChecker<V, E> edgeChecker() {
		return edgeChecker;
	}

	@Override
	public EdgeFormatter<V, E> edgeFormatter() {
		return edgeFormatter;
	}

	@Override
	public GraphVizRenderer<V, E>using(StringBuilder text) {
		return new GraphVizRenderer<V, E>(
			text,
			edgeChecker,
			edgeFormatter,
			vertexFormatter);
	}

	@Override
	public VertexFormatter<V> vertexFormatter() {
		return vertexFormatter;
	}

	private final EdgeChecker<V, E> edgeChecker;
	private final EdgeFormatter<V, E>edgeFormatter;
	private final VertexFormatter<V> vertexFormatter;
}
