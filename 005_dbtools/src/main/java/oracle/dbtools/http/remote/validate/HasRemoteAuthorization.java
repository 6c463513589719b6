/*
 * Marker type that narrows HasAuthorization to remote validation without adding members.
 */
package oracle.dbtools.http.remote.validate;

import oracle.dbtools.http.auth.HasAuthorization;

public interface HasRemoteAuthorization extends HasAuthorization {
}
