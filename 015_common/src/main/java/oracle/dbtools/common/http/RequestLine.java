/*
 * Read-only view of a request's host, method, target and version.
 */
package oracle.dbtools.common.http;

public interface RequestLine
{
  String host();

  String method();

  String requestTarget();

  String version();
}
