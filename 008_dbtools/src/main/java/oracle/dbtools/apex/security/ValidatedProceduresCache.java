package oracle.dbtools.apex.security;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.inject.Named;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The answers of the request validation function (<code>security.requestValidationFunction</code>),
 * kept per database, user, function and procedure, so the function is called once for each
 * procedure.
 */
@Provides
@ApplicationScoped
public class ValidatedProceduresCache {

  /**
   * This literal must match ModApexSettings.CACHE_MAX_OWA_PROCEDURES. Guava rejects a negative
   * size, and with 0 every answer is evicted right after it is loaded.
   */
  @Inject
  public ValidatedProceduresCache( @Named( "cache.maxOWAProcedures" ) final int maximumSize ) {
    this.validated = CacheBuilder.newBuilder( ).maximumSize( maximumSize ).build( );
  }

  /**
   * Whether the validation function allows the procedure; the function is called with the procedure
   * name and answers a PL/SQL boolean.
   */
  public boolean isValid( final Connection conn, final String user, final String validationFunction,
                          final String procedureName ) throws SQLException {
    // The JDBC URL and the user are part of the key, so databases and users never share answers.
    // Entries are removed only by size, so a changed answer of the function goes unseen while the
    // old one stays cached.
    final String key = conn.getMetaData( ).getURL( ) + '|' + user + '|' + validationFunction + '|' + procedureName;
    try {
      // Guava runs one load per key while concurrent callers wait for it. A load that throws is
      // not cached, so the next call tries again.
      return validated.get( key, ( ) -> call( conn, validationFunction, procedureName ) );
    } catch( final ExecutionException e ) {
      // The SQLException is unwrapped so callers see the database error itself. Unchecked failures
      // arrive as UncheckedExecutionException and are not caught here.
      if( e.getCause( ) instanceof SQLException ) {
        throw (SQLException) e.getCause( );
      }
      throw new IllegalStateException( e.getCause( ) );
    }
  }


  private static boolean call( final Connection conn, final String validationFunction, final String procedureName )
    throws SQLException {
    // the function name is a setting, so it is placed in the text; the procedure name is bound
    final String sql = "begin\n"
      + " ? := case when " + validationFunction + "(?) then 1 else 0 end;\n"
      + "end;";
    // The case turns the PL/SQL boolean into 1 or 0, which JDBC reads as INTEGER. A null answer
    // falls to else, so it counts as not valid.
    try( CallableStatement call = conn.prepareCall( sql ) ) {
      call.registerOutParameter( 1, Types.INTEGER );
      call.setString( 2, procedureName );
      call.execute( );
      return call.getInt( 1 ) == 1;
    }
  }

  private final Cache<String, Boolean> validated;
}
