/*
 * Read-only view of a cookie, exposing only its name and value.
 */
package oracle.dbtools.http.cookies;

public interface HttpCookie {
	String value();
	String name();
}
