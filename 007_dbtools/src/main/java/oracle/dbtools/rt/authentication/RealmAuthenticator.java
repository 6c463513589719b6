/*
 * Marker subtype of Authenticator that adds no methods of its own.
 */
package oracle.dbtools.rt.authentication;

import oracle.dbtools.auth.Authenticator;

public interface RealmAuthenticator extends Authenticator {
}
