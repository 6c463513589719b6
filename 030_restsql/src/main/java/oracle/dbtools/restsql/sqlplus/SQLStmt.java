/*
 * Marker type for one statement produced by a SQLParser; declares no members.
 */
package oracle.dbtools.restsql.sqlplus;

public interface SQLStmt {
}
