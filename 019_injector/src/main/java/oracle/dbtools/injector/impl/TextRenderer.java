package oracle.dbtools.injector.impl;

/**
 * Renders a graph in text form. 
 *
 */
interface TextRenderer<V, E> {
	/**
	 * Performs the actual rendering of a graph in text form.
	 */	
	interface Renderer<V, E> extends EdgeRenderer<V, E> {
		/**
		 * Narrows the return type so calls can be chained on the full renderer rather than only
		 * the edge renderer.
		 */
		@Override
		public TextRenderer.Renderer<V, E> 
			render(V src, V to, E using);
		
		public TextRenderer.Renderer<V, E> render(Vertex<V, E> vertex);
		
		public TextRenderer.Renderer<V, E> render(Vertex<V, E>[] vertices); 
		
		public TextRenderer.Renderer<V, E> render(Iterable<? extends Vertex<V, E>> vertices);
		
		/**
		 * Ends the rendering and returns the original
		 * text builder.
		 */
		public StringBuilder done();
	}
	
	/**
	 * Decides which edges are followed; GraphVizRenderer draws the rest dashed.
	 */
	public EdgeChecker<V, E> edgeChecker();
	
	public EdgeFormatter<V, E> edgeFormatter();
	
	/** Returns the engine that renders the text */
	public TextRenderer.Renderer<V, E> using(StringBuilder text);

	public VertexFormatter<V> vertexFormatter();
}
