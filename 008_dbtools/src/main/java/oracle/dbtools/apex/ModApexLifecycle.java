package oracle.dbtools.apex;

import javax.inject.Inject;

import oracle.dbtools.apex.statistics.Statistics;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The life cycle of the PL/SQL gateway: at shutdown the procedure caches are dropped and the
 * statistics of the requests served are written to the log.
 */
@Provides
public class ModApexLifecycle implements Lifecycle {

  @Inject
  ModApexLifecycle( final OWAProcedures procedures ) {
    this.procedures = procedures;
  }

  @Override
  public void startup( ) {
    // nothing to set up: the caches fill as requests come
  }

  @Override
  public void shutdown( ) {
    // Drops the cached procedures of every JDBC URL, so nothing looked up before shutdown outlives
    // it.
    procedures.getJDBCURLToProceduresCache( ).invalidateAll( );
    // Prints the statistics kept by the single shared instance, covering all requests it recorded.
    Statistics.getInstance( ).print( );
  }

  private final OWAProcedures procedures;
}
