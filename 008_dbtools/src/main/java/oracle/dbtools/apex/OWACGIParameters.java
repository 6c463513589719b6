/*
 * Tells whether a name is one of a fixed set of CGI variable names, compared without regard to
 * case.
 */
package oracle.dbtools.apex;

import java.util.Locale;
import java.util.Set;

/**
 * The CGI environment variables the gateway computes itself; request headers of these names are not passed on.
 */
final class OWACGIParameters {

  /**
   * Names are upper case to match the upper-cased lookup; Set.of rejects duplicate entries when
   * the class is initialized.
   */
  private static final Set<String> NAMES = Set.of(
      "APEX_LISTENER_VERSION", "DAD_NAME", "DOCUMENT_TABLE", "DOC_ACCESS_PATH", "GATEWAY_INTERFACE",
      "GATEWAY_IVERSION", "HTTP_ACCEPT", "HTTP_ACCEPT_CHARSET", "HTTP_ACCEPT_ENCODING",
      "HTTP_ACCEPT_LANGUAGE", "HTTP_COOKIE", "HTTP_HOST", "HTTP_IF_MODIFIED_SINCE",
      "HTTP_IF_NONE_MATCH", "HTTP_ORACLE_ECID", "HTTP_PORT", "HTTP_REFERER", "HTTP_USER_AGENT",
      "PATH_ALIAS", "PATH_INFO", "PLSQL_GATEWAY", "QUERY_STRING", "REMOTE_ADDR", "REMOTE_IDENT",
      "REMOTE_USER", "REQUEST_CHARSET", "REQUEST_IANA_CHARSET", "REQUEST_METHOD",
      "REQUEST_PROTOCOL", "REQUEST_SCHEME", "SCRIPT_NAME", "SCRIPT_PREFIX", "SERVER_NAME",
      "SERVER_PORT", "SERVER_PROTOCOL", "SERVER_SOFTWARE", "WEB_AUTHENT_PREFIX");

  private OWACGIParameters() {
  }

  static boolean isCGIParameter(String name) {
    // A null name answers false; Locale.ROOT keeps the case mapping independent of the default
    // locale, so "http_host" matches HTTP_HOST everywhere.
    return name != null && NAMES.contains(name.toUpperCase(Locale.ROOT));
  }
}
