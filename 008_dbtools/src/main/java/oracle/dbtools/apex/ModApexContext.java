/*
 * Holds what one gateway request needs across its steps, built once per request from the servlet
 * objects, the connection, the configuration and the requested name. Parameters are kept in two
 * forms: grouped by name in the order each name first arrived, which serves the named-argument
 * binding, and as a flat list of every name and value pair. The debug and monitoring flags are
 * read from the configuration at construction, and the timers measure either from a named start or
 * from the moment the context was built.
 */
package oracle.dbtools.apex;

import java.sql.Connection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.statistics.Request;
import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The state of one PL/SQL gateway request: the HTTP request and response, the database connection
 * and user, the procedure asked for, the request parameters in the order they came, the timers and
 * the statistics collector of the request.
 */
public class ModApexContext {

  public ModApexContext( final HttpServletRequest  request
                       , final HttpServletResponse response
                       , final Connection          connection
                       , final Configuration       configuration
                       , final OWAProcedures       procedures
                       , final String              databaseUser
                       , final String              procedureName
                       ) {
    _httpRequest   = request;
    _httpResponse  = response;
    _connection    = connection;
    _configuration = configuration;
    _procedures    = procedures;
    _databaseUser  = databaseUser;
    _procedureName = procedureName;
    // Both flags are read once, here; only 'true' in any case turns one on, and a missing key
    // leaves it off.
    _debug         = Boolean.parseBoolean( configuration.get( "debug.debugger", "false" ) );
    _monitorInfo   = Boolean.parseBoolean( configuration.get( "log.logging", "false" ) );
    // The statistics entry is created last, when every other field is already set, since it is
    // handed this context.
    _request       = new Request( this );
  }

  public void addValue( final String name, final String value ) {
    // Each call updates both forms, so adding a=1 and then a=2 gives a mapped to [1, 2] and the
    // entries (a, 1) and (a, 2).
    _parameters.computeIfAbsent( name, key -> new ArrayList<>( ) ).add( value );
    _entries.add( new AbstractMap.SimpleImmutableEntry<>( name, value ) );
  }

  public void addBytesWritten( final long count ) {
    _bytesWritten += count;
  }

  public long getBytesWritten( ) {
    return _bytesWritten;
  }

  public Configuration getConfiguration( ) {
    return _configuration;
  }

  public Connection getConnection( ) {
    return _connection;
  }

  public String getDatabaseUser( ) {
    return _databaseUser;
  }

  public HttpServletRequest getHttpServletRequest( ) {
    return _httpRequest;
  }

  public HttpServletResponse getHttpServletResponse( ) {
    return _httpResponse;
  }

  public OWAProcedures getOWAProcedures( ) {
    return _procedures;
  }

  /**
   * Every name and value in the order they came; a name given twice appears twice.
   */
  public ImmutableCollection<Map.Entry<String, String>> getParameterEntries( ) {
    final ImmutableList.Builder<Map.Entry<String, String>> b = Immutables.<Map.Entry<String, String>>lists( ).builder( );
    b.add( _entries );
    return b.build( );
  }

  public Set<String> getParameterNames( ) {
    // A fresh copy of the names in first-arrival order, so a caller cannot change the parameters
    // through it.
    return new LinkedHashSet<>( _parameters.keySet( ) );
  }

  public List<String> getParameterValues( final String name ) {
    // The live list of values for that name, or null for a name that was never added.
    return _parameters.get( name );
  }

  public String getProcedureName( ) {
    return _procedureName;
  }

  public Request getRequest( ) {
    return _request;
  }

  public long getStartTime( ) {
    return _startTime;
  }

  public boolean isDebug( ) {
    return _debug;
  }

  public boolean isMonitorInfo( ) {
    return _monitorInfo;
  }

  /**
   * Writes the text to the log when <code>debug.debugger</code> is on; otherwise only at fine level.
   */
  public void debug( final String text ) {
    if( _debug ) {
      LOG.info( text );
    } else {
      LOG.fine( text );
    }
  }

  public void startTimer( final String name ) {
    // Starting a timer again under the same name restarts it.
    _timers.put( name, System.currentTimeMillis( ) );
  }

  /**
   * Milliseconds since the timer of that name started, or since the request started if it never did.
   */
  public long getElapsedTime( final String name ) {
    final Long start = _timers.get( name );
    // A timer started at 1000 and read at 1250 gives 250, and an unknown name falls back to the
    // time the context was built.
    return System.currentTimeMillis( ) - ( start == null ? _startTime : start );
  }

  public void printElapsedTime( final String name ) {
    // Prints only in debug mode, and debug() then logs at info level.
    if( _debug ) {
      debug( name + " time: " + getElapsedTime( name ) + " ms" );
    }
  }

  private long                            _bytesWritten;
  private final Configuration             _configuration;
  private final Connection                _connection;
  private final String                    _databaseUser;
  private final boolean                   _debug;
  /**
   * Every pair in arrival order; the _parameters map below groups the same pairs by name.
   */
  private final List<Map.Entry<String, String>> _entries = new ArrayList<>( );
  private final HttpServletRequest        _httpRequest;
  private final HttpServletResponse       _httpResponse;
  private final boolean                   _monitorInfo;
  private final Map<String, List<String>> _parameters = new LinkedHashMap<>( );
  private final String                    _procedureName;
  private final OWAProcedures             _procedures;
  private final Request                   _request;
  /**
   * Set when the context is built; it is the start reported by getStartTime and used for unknown
   * timer names.
   */
  private final long                      _startTime = System.currentTimeMillis( );
  private final Map<String, Long>         _timers = new HashMap<>( );

  private static final Log LOG = Log.get( ModApexContext.class );
}
