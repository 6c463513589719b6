/*
 * Exposes the token, and its type, that defines the current unmarshal scope.
 */
package oracle.dbtools.json.marshal;

import oracle.dbtools.plugin.api.json.JSONToken;

public interface JSONUnmarshalScopeProvider
{
  JSONToken getScopeToken();
  JSONToken.Type getScopeTokenType();
}
