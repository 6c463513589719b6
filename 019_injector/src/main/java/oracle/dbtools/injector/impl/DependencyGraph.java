package oracle.dbtools.injector.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import oracle.dbtools.injector.impl.DirectedGraph.CyclePolicy;
import oracle.dbtools.plugin.api.types.TypeDependency;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * @see TypeDependency
 * @see TypeReflections
 */
class DependencyGraph
{
  private DependencyGraph( CyclePolicy cyclePolicy, TypeReflections types ) throws CyclicDependencyException
  {
    Objects.requireNonNull( types );
    
    DirectedGraph<Class<?>,TypeDependency> graph = graph( cyclePolicy, types );
    
    this.graph = graph;
    this.types = types;
    this.externals = externals( graph, types );
    // The cache starts sized to the number of declared types, since at most one entry per type is
    // expected.
    this.allDependenciesCache = new ConcurrentHashMap<>( types.types().size() );
  }

  /**
   * Resolves all dependencies reachable from the specified type, by traversing the dependency graph
   * starting at that type. The result is cached per type.
   * 
   * @throws CyclicDependencyException if a cycle originating from the specified type is detected
   */
  public List<TypeDependencies> allDependencies( Class<?> type )
  {
    // When the mapping function throws, ConcurrentHashMap stores no entry, so a type on a cycle
    // throws again on every call instead of caching a result.
    List<TypeDependencies> deps = allDependenciesCache.computeIfAbsent( type, t -> {
      final Descendants descendants = new Descendants( this, t );
      final Path<Class<?>, TypeDependency> cycle = descendants.cycle();

      if ( cycle != null )
      {
        throw new CyclicDependencyException( Arrays.asList( cycle ) );
      }

      return descendants.arcs();
    } );
    return deps;
  }
  
  public boolean canProvide( TypeQualifier<?> service )
  {
    return !providers( service ).isEmpty( );
  }
  
  /**
   * @see TypeReflections#contains(Class)
   */
  public boolean contains( Class<?> provider )
  {
    return types.contains( provider );
  }

  @Override
  public boolean equals( Object obj )
  {
    if ( this == obj )
    {
      return true;
    }
    
    if ( obj == null )
    {
      return false;
    }
    
    if ( !( obj instanceof DependencyGraph ) )
    {
      return false;
    }
    
    DependencyGraph other = ( DependencyGraph )obj;
    // Equality and hash use only the declared types. Two graphs built from equal types with
    // different cycle policies compare equal.
    return Objects.equals( types , other.types );
  }

  /**
   * @return the set of all external type dependencies
   */
  public Set<TypeDependency> externals()
  {
    return externals;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash( types );
  }
  
  /**
   * Returns true if the specified type is one of the roots of the dependency graph.
   */
  public boolean hasNoDependencies( Class<?> type )
  {
    int index = graph.index( type );
    return graph().roots( ).contains( index );
  }

  /**
   * Returns true, if and only if the specified type is declared in the underlying {@link TypeReflections
   * declaration}.
   */
  public boolean isPresent( Class<?> type )
  {
    return types.contains( type );
  }

  public Builder modify( )
  {
    return builder( this );
  }

  public <T> Set<TypeReflection<? extends T>> providers( TypeQualifier<T> service )
  {
    Set<TypeReflection<? extends T>> matches = types.selectType( service );
    return matches;
  }

  public int size()
  {
    return graph.size();
  }

  @Override
  public String toString()
  {
    StringBuilder b = new StringBuilder();
    b.append( "terminals: " );
    b.append( terminalNodes( graph ) );
    b.append( "\n" );
    b.append( "externals: " );
    b.append( externalNodes( externals ) );
    b.append( "\n" );
    b.append( graph.toString() );
    return b.toString();
  }

  /**
   * @see TypeReflections
   */
  public TypeReflections types()
  {
    return types;
  }
  
  DirectedGraph<Class<?>,TypeDependency> graph()
  {
    return graph;
  }
  
  Iterable<Class<?>> terminals()
  {
    // A LinkedHashSet keeps the graph's terminal order and drops repeats.
    Set<Class<?>> types = new LinkedHashSet<>();
    Iterator<Integer> iter = graph.terminals().iterator();
    while ( iter.hasNext() )
    {
      Class<?> terminalType = graph.vertex( iter.next() ).value();
      types.add( terminalType );
    }
    
    return types;
  }
  
  TypeDependency[] typeDependencies( Class<?> type )
  {
    List<TypeDependency> deps = dependencies( type );
    
    if ( deps.isEmpty() )
    {
      // The shared empty array saves an allocation; a zero-length array cannot be changed by
      // callers.
      return NO_DEPENDENCIES;
    }
    else
    {
      return deps.toArray( new TypeDependency[deps.size()] );
    }
  }
  
  private List<TypeDependency> dependencies( Class<?> type )
  {
    List<TypeDependency> dependencies = new ArrayList<>();
    // Undeclared types have no metadata and yield an empty list.
    TypeReflection<?> metadata = types.forType( type );
    if ( metadata != null )
    {
      oracle.dbtools.plugin.api.types.TypeDependencies<?> deps = metadata.dependencies();
      for ( TypeDependency dep : deps )
      {
        dependencies.add( dep );
      }
    }
    
    return dependencies;
  }
  
  private String externalNodes( Set<TypeDependency> externalTypes )
  {
    StringBuilder b = new StringBuilder();
    b.append( '[' );
    Iterator<TypeDependency> iter = externalTypes.iterator();
    while ( iter.hasNext() )
    {
      TypeDependency external = iter.next();
      b.append( external );
      if ( iter.hasNext() )
      {
        b.append( ", " );
      }
    }

    b.append( ']' );
    return b.toString();
  }
  
  private Set<TypeDependency> externals( DirectedGraph<Class<?>, TypeDependency> graph, TypeReflections types )
  {
    Set<TypeDependency> externals = new LinkedHashSet<>();
    
    // Roots are vertices without outgoing edges. A root outside the declared types is the
    // placeholder that resolve uses when a dependency has no match, so its incoming edges are the
    // unsatisfied dependencies.
    for ( int terminalTypeIndex : graph.roots() )
    {
      Vertex<Class<?>, TypeDependency> terminal = graph.vertex( terminalTypeIndex );
      Class<?> terminalType = terminal.value();
      
      if ( types.contains( terminalType ) )
      {
        continue;
      }
      
      for ( TypeDependency dependency : terminal.incomingEdges() )
      {
        externals.add( dependency );
      }
    }
    
    return externals;
  }
  
  private DirectedGraph<Class<?>, TypeDependency> graph( CyclePolicy cyclePolicy, TypeReflections types )
      throws CyclicDependencyException
  {
    DirectedGraph.Builder<Class<?>, TypeDependency> resolved = DirectedGraph.builder();
    // Provider edges are built into the graph but not crossed during traversal, so a Provider<B>
    // does not pull in B's own dependencies.
    resolved.edgeChecker( DIRECT_DEPENDENCY );
    resolved.edgeFormatter( EDGE_FORMATTER );
    resolved.vertexFormatter( VERTEX_FORMATTER );
    resolved.cyclePolicy( cyclePolicy );
    
    for ( TypeReflection<?> type : types )
    {
      Iterable<TypeDependency> dependencies = type.dependencies();
      // A type without dependencies still needs its own vertex, or it would be missing from the
      // graph and could never show up as a root.
      if ( __Iterables.nullOrEmpty( dependencies ) )
      {
        resolved.vertex( type.type() );
        continue;
      }
      
      for ( TypeDependency dependency : dependencies )
      {
        Iterable<Class<?>> targets = resolve( dependency, types );
        for ( Class<?> target : targets )
        {
          resolved.connect( type.type(), target, dependency );
        }
      }
    }
    
    try
    {
      return resolved.build();
    }
    catch ( DirectedGraphCycleException e )
    {
      List<Path<Class<?>, TypeDependency>> paths = new ArrayList<>();
      for ( Path< ? , ? > path : e.paths() )
      {
        @SuppressWarnings( "unchecked" )
        Path<Class<?>, TypeDependency> cycle = ( Path<Class<?>, TypeDependency> )path;
        paths.add( cycle );
      }
      
      throw new CyclicDependencyException( paths );
    }
  }

  private Iterable<Class<?>> resolve( final TypeDependency dependency, final TypeReflections types )
  {
    final TypeQualifier<Object> service = dependency.qualifier();
    final Set<TypeReflection<? extends Object>> matches = types.selectType( service );
    
    // MULTIPLE dependencies link to every match; any dependency with zero or one match links to it
    // or to a placeholder. Example: a single dependency with matches {X, Y} gets one edge to
    // whichever comes first in the set's iteration order.
    if ( ( TypeDependency.Kind.MULTIPLE == dependency.kind() ) || ( matches.size() <= 1 ) )
    {
      if ( matches.isEmpty() )
      {
        // If there are no matched types use the dependency's own type as a
        // placeholder for this unresolvable dependency (which will eventually
        // be reported as an external dependency of the graph).
        return Arrays.asList( dependency.type() );
      }
      else
      {
        List<Class<?>> providers = new ArrayList<>();
        for ( TypeReflection<?> type : matches )
        {
          providers.add( type.type() );
        }
        return providers;
      }
    }
    else
    {
      // If more than one provider is available but this is not a multiple
      // dependency arbitrarily select the first one to form a unique dependency.
      TypeReflection<?> first = matches.iterator().next();
      return Arrays.asList( first.type() );
    }
  }

  private String terminalNodes( DirectedGraph<Class<?>, TypeDependency> graph )
  {
    StringBuilder b = new StringBuilder();
    b.append( '[' );
    Iterator<Integer> iter = graph.terminals().iterator();
    while ( iter.hasNext() )
    {
      Class<?> terminalType = graph.vertex( iter.next() ).value();

      b.append( terminalType.getSimpleName() );
      if ( iter.hasNext() )
      {
        b.append( ", " );
      }
    }

    b.append( ']' );
    return b.toString();
  }

  public static Builder builder()
  {
    return builder( null );
  }
  
  public static Builder builder( DependencyGraph existing )
  {
    return new Builder( existing );
  }
  
  public static DependencyGraph empty()
  {
    return EMPTY;
  }
  
  static final DirectDependencyChecker DIRECT_DEPENDENCY = new DirectDependencyChecker();
  static final EdgeFormatter EDGE_FORMATTER = new EdgeFormatter();
  static final VertexFormatter VERTEX_FORMATTER = new VertexFormatter();
  /**
   * EMPTY must stay below DIRECT_DEPENDENCY, EDGE_FORMATTER and VERTEX_FORMATTER because building
   * it passes them to the graph builder; static fields initialise in textual order, so moving it
   * up would hand it nulls.
   */
  private static final DependencyGraph EMPTY = builder().types( TypeReflections.builder().build() ).build();
  private static final TypeDependency[] NO_DEPENDENCIES = new TypeDependency[0];
  private static final TypeReflections NO_TYPES = TypeReflections.builder().build();
  
  public static class Builder
  {
    private Builder( DependencyGraph existing )
    {
      this.existing = existing;
      this.types = existing == null ? null : existing.types();
      // Reworking an existing graph ignores cycles by default, while a fresh graph reports them. A
      // fresh builder holds null types, so build() returns the null existing graph until
      // types(...) is called.
      this.cyclePolicy = existing == null ? CyclePolicy.REPORT : CyclePolicy.IGNORE;
    }
    
    public DependencyGraph build() throws CyclicDependencyException 
    {
      if ( this.modified )
      {
        // After a change, types(null) makes build() fail here rather than in graph construction.
        Objects.requireNonNull( types );
        return new DependencyGraph( this.cyclePolicy, this.types );
      }
      else
      {
        return this.existing;
      }
    }
    
    public Builder cyclePolicy( CyclePolicy cyclePolicy )
    {
      // The builder is marked modified only on a real change, so an untouched builder returns the
      // existing instance from build().
      if ( this.cyclePolicy != cyclePolicy )
      {
        this.cyclePolicy = cyclePolicy;
        modified( );
      }
      return this;
    }
   
    public boolean isModified()
    {
      return this.modified;
    }
    
    public TypeReflections types()
    {
      return this.types;
    }
    
    public Builder types( TypeReflections types )
    {
      // The check uses equals, not identity, so an equal TypeReflections leaves the existing graph
      // in place.
      if ( ! Objects.equals( this.types , types ) )
      {
        modified( );
        this.types = types;
      }
      return this;
    }
    
    protected void modified()
    {
      modified = true;
    }
    
    CyclePolicy cyclePolicy;
    private boolean modified;
    private final DependencyGraph existing;
    private TypeReflections types = NO_TYPES;
  }
    
  /**
   * A specialized edge checker that refuses to follow edges representing a {@link TypeDependency.Kind#PROVIDER provider}
   * dependency, i.e. a destination reached only via a provider is not treated as directly reachable.
   * <p>
   * 
   * This is to ensure that providers are not treated like direct dependencies
   * when computing paths (and hence traversals).
   * <p>
   * 
   *  For example, if we have the following dependency graph:
   *  <pre>
   *  A ===&gt; Provider&lt;B&gt;
   *  B ==&gt; C
   *  </pre>
   *  
   *  and we perform a traversal from <code>A</code> we would get a graph that looked like this:
   *  
   *  <pre>
   *  A -&gt; B -&gt; C
   *  </pre>
   *  
   *  which is incorrect. Using this checker, we forbid crossing the <code>Provider &lt;B&gt;</code> edge thus
   *  ensuring we get the expected result.
   *  
   *  <pre>
   *  A -&gt; Provider &lt;B&gt;
   *  </pre>  
   */
  private static final class DirectDependencyChecker implements EdgeChecker<Class<?>, TypeDependency> 
  {
    @Override
    public boolean follow( Class<?> origin , TypeDependency edge , Class<?> destination )
    {
      final boolean direct = ! isViaProvider( edge );
      return direct;
    }
    
    private boolean isViaProvider( TypeDependency edge )
    {
      return TypeDependency.Kind.PROVIDER.equals( edge.kind() );
    }
  }

  /**
   * Responsible for formatting the value of a dependency relationship (i.e. graph edge), essentially
   * the values returned by {@link DirectedGraph#toString()}. 
   */
  private static final class EdgeFormatter implements oracle.dbtools.injector.impl.EdgeFormatter<Class<?>, TypeDependency>
  {
    @Override
    public String apply(TypeDependency value, Class<?> destination)
    {
      final StringBuilder b = new StringBuilder();
      // An edge that leads straight to the dependency's own type prints only its qualifier, which
      // is empty without one. Any other destination prints the whole dependency so that the
      // requested type stays visible.
      if ( destination.equals( value.type() ) )
      {
        if ( !value.qualifier().isEmpty() )
        {
          b.append( value.qualifier() );
        }
      }
      else
      {
        b.append( value.toString() );
      }
      return b.toString();
    }    
  }
  
  /**
   * Responsible for formatting the value of a dependency node (i.e. graph {@link Vertex vertex}), 
   * essentially the values returned by {@link DirectedGraph#toString()}. 
   */
  private static final class VertexFormatter implements oracle.dbtools.injector.impl.VertexFormatter<Class<?>>
  {
    @Override
    public String apply(Class<?> type)
    {
      final StringBuilder b = new StringBuilder( "\"" );
      String name = type.getName();
      Package thePackage = type.getPackage();
      if ( thePackage != null)
      {
        String pkg = thePackage.getName();
        // The package prefix and its dot are removed unless the package is empty or starts with
        // "java". Example: "com.acme.Foo" becomes "Foo", while "java.util.List" is kept whole.
        if ( !( pkg.isEmpty() || pkg.startsWith("java") ) )
        {
          name = name.substring( pkg.length() + 1 );
        }
      }
      b.append( name );
      b.append( "\"" );
      return b.toString();
    }
  }
  
  private final ConcurrentMap<Class<?>, List<TypeDependencies>> allDependenciesCache;
  private transient final Set<TypeDependency> externals;
  private transient final DirectedGraph<Class<?>, TypeDependency> graph;
  private final TypeReflections types;
}
