/*
 * Kinds of database object a generator can describe.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

public enum JDBCObjectType {
	TABLE, VIEW, FUNCTION, PROCEDURE, PACKAGE
}
