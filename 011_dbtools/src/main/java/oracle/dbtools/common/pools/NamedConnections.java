/*
 * Collects names and TypeQualifier constants that tag injectable Connection values, plus one
 * SchemaIdentifier, by role. Schema and pool types use them to declare which connections they
 * accept.
 */
package oracle.dbtools.common.pools;

import java.sql.Connection;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Names for "special" database connections; i.e., contexts where the schema is "known no matter what".
 */
public
interface NamedConnections {

  public static final String ADMIN = "admin";
  public static final String APEX_SCHEMA= "apex";
  /**
   * Shares the string "apex" with APEX_SCHEMA; the qualifiers built from them stay distinct
   * because they qualify different types.
   */
  public static final String APEX_WORKSPACE_ID= "apex";
  public static final String CDB_ADMIN = "cdb_admin";
  /**
   * Unnamed qualifier for any Connection, unlike the named qualifiers below.
   */
  public static final TypeQualifier<Connection> CONNECTION = TypeQualifier.<Connection>provides(Connection.class);
  public static final String ORDS_ENABLED = "ords";
  public static final String PLSQL = "plsql";

  public static final TypeQualifier<Connection> NAMED_ADMIN_CONSTRAINT = TypeQualifier.<Connection>named(Connection.class, ADMIN);
  public static final TypeQualifier<Connection> NAMED_APEX_SCHEMA = TypeQualifier.<Connection>named(Connection.class, APEX_SCHEMA);
  public static final TypeQualifier<SchemaIdentifier>NAMED_APEX_WORKSPACE_ID_CONSTRAINT= TypeQualifier.<SchemaIdentifier>named(SchemaIdentifier.class, APEX_WORKSPACE_ID);

  public static final TypeQualifier<Connection> NAMED_CDB_ADMIN_CONSTRAINT = TypeQualifier.<Connection>named(Connection.class, CDB_ADMIN);
  public static final TypeQualifier<Connection> NAMED_ORDS_ENABLED = TypeQualifier.<Connection>named(Connection.class, ORDS_ENABLED);
  public static final TypeQualifier<Connection> NAMED_PLSQL_CONSTRAINT = TypeQualifier.<Connection>named(Connection.class, PLSQL);

}
