/*
 * An authorization source that also exposes its authorization mappings.
 */
package oracle.dbtools.http.auth;

public interface HasAuthorizationMappings
 extends HasAuthorization
{
  public AuthorizationMappings mappings();
}
