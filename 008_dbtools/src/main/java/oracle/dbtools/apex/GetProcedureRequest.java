package oracle.dbtools.apex;

import java.sql.Connection;
import java.util.Objects;

/**
 * The key of the procedure cache of one JDBC URL: the database user and the procedure name as
 * requested. The connection only serves the load of a missing entry, so it takes no part in
 * equality.
 */
public class GetProcedureRequest {

  public GetProcedureRequest( final Connection conn, final String jdbcSchema, final String procedureName ) {
    this.conn          = conn;
    this.jdbcSchema    = jdbcSchema;
    this.procedureName = procedureName;
  }

  @Override
  public boolean equals( final Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( !( obj instanceof GetProcedureRequest ) ) {
      return false;
    }
    final GetProcedureRequest other = (GetProcedureRequest) obj;
    // Plain String equality, so "HR" and "hr" make different keys. Either value may be null.
    return Objects.equals( jdbcSchema, other.jdbcSchema ) && Objects.equals( procedureName, other.procedureName );
  }

  @Override
  public int hashCode( ) {
    // Uses the same two fields as equals, so equal keys hash alike.
    return Objects.hash( jdbcSchema, procedureName );
  }

  final Connection conn;
  final String     jdbcSchema;
  final String     procedureName;
}
