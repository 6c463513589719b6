/*
 * Runs a post-order traversal from one type over the dependency graph and collects one
 * TypeDependencies entry per visited type, skipping undeclared leaf types. The constructor
 * performs the whole traversal, so arcs() and cycle() hold final results once it returns, and any
 * reported cycle is kept for the caller to check.
 */
package oracle.dbtools.injector.impl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.plugin.api.types.TypeDependency;

/**
 * A {@link Visitor} that accumulates dependency relationship (arcs) for the visited type
 * 
 */
class Descendants implements Visitor<Class<?>, TypeDependency> {

  Descendants( DependencyGraph graph, Class<?> type )
  {
    this.graph = graph;
    
    int index = graph.graph().index( type );
    graph.graph().postOrderTraversal( this , index );
  }
  
  public List<TypeDependencies> arcs()
  {
    List<TypeDependencies> values = new ArrayList<>( descendants.size() );
    // push() adds at the head, so descending iteration returns entries in visit order; in
    // post-order each type follows its dependencies, e.g. A→B→C yields C, B, A.
    Iterator<TypeDependencies> iter = descendants.descendingIterator();
    while( iter.hasNext() )
    {
      TypeDependencies descendant = iter.next();
      values.add( descendant );
    }
    
    return Collections.unmodifiableList( values );
  }
  
  public Path< Class<?> , TypeDependency> cycle()
  {
    return cycle;
  }
  
  /**
   * @see Visitor#cycle(Path)
   */
  @Override
  public boolean cycle( final Path< Class<?> , TypeDependency> cycle )
  {
    // If more than one cycle is reported, only the last one is kept.
    this.cycle = cycle;
    return false;
  }

  /**
   * @see Visitor#visit(int, Vertex)
   */
  @Override
  public TraversalStatus visit( int index, Vertex<Class<?>, TypeDependency> vertex )
  {
    if ( vertex.edges().isEmpty() )
    {
      // Undeclared leaves stand in for unresolvable dependencies, so they get no entry of their
      // own.
      boolean internalWithNoDependencies = graph.contains( vertex.value() );
      if ( internalWithNoDependencies )
      {
        TypeDependencies.Builder deps = TypeDependencies.builder( vertex.value() );
        descendants.push( deps.build() );
      }
    }
    else
    {
      TypeDependencies.Builder deps = TypeDependencies.builder( vertex.value() );
      for ( Edge<Class<?>, TypeDependency> edge : vertex.edges() )
      {
        boolean pointsAtTerminalNode = edge.destination().edges().isEmpty() ;
        Class<?> provider = edge.destination().value();
        // A leaf that is not declared marks an external dependency, so its edge is recorded with a
        // null provider.
        boolean external = pointsAtTerminalNode && !graph.contains( provider );
        
        // external dependencies are recorded without a provider
        if ( external )
        {
          provider = null;
        }
        
        deps.add( edge.value() , provider );
      }
      descendants.push( deps.build() );
    }
    return TraversalStatus.CONTINUE;
  }

  private final Deque<TypeDependencies> descendants = new ArrayDeque<TypeDependencies>();
  private Path< Class<?> ,TypeDependency> cycle;
  private final DependencyGraph graph;
}
