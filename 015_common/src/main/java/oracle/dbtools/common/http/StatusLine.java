/*
 * Exposes just the numeric status code of a response's status line.
 */
package oracle.dbtools.common.http;

public interface StatusLine
{
  int statusCode();
}
