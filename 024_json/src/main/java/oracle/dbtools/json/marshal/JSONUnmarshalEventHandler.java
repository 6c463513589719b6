/*
 * Declares a push-style consumer of JSON tokens: each token passed to accept yields an Acceptance
 * verdict, and getResult returns the built value. A nested Builder configures scope and fragment
 * handling.
 */
package oracle.dbtools.json.marshal;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.json.JSONToken;

public interface JSONUnmarshalEventHandler
{
  enum Acceptance {
    REJECTED,
    ACCEPTED,
    PRODUCED,
    FINISHED;
  }
  
  /**
   * Supplies next event.
   * @param event JSON event
   * @return acceptance
   */
  Acceptance accept(JSONToken event) throws BadRequestException;
  Object getResult();
  
  public interface Builder
  {
    JSONUnmarshalEventHandler build();
    public Builder scopeProvider(JSONUnmarshalScopeProvider scope);
    public Builder allowFragment(boolean value);
  }
}
