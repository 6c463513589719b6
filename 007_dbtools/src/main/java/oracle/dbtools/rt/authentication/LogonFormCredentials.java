/*
 * Adapts the request's HTML form credentials into the BaseHandler that LogonRealm.logon
 * authenticates.
 */
package oracle.dbtools.rt.authentication;

import oracle.dbtools.rt.web.RequestEntity;

class LogonFormCredentials extends BaseHandler {
  LogonFormCredentials(RequestEntity request) {
    super(request, HtmlFormAuthentication.credentials(request));
  }
}
