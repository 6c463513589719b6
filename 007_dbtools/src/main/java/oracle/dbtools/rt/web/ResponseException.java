/*
 * Unchecked exception base that also supplies its own HTTP response through HasResponse.
 */
package oracle.dbtools.rt.web;

public abstract class ResponseException extends RuntimeException implements HasResponse
{
	private static final long serialVersionUID = 6047993319562937518L;

}
