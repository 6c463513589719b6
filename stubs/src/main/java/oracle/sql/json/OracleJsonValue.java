/* Stand-in for the maker's JDBC driver JSON value type: the program only asks for JSON columns as this type. */
package oracle.sql.json;

public interface OracleJsonValue {
}
