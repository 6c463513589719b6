package oracle.dbtools.json.marshal;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Base of event handlers: subclasses {@link #process(Acceptance, JSONToken) process} each token
 * and {@link #setResult(Object) set} the value they produce. Without an enclosing scope, a
 * scalar at the top level is a fragment, accepted only when fragments are allowed.
 */
public abstract class JSONAbstractUnmarshalEventHandler extends JSONAbstractUnmarshalScopeProvider
  implements JSONUnmarshalEventHandler
{
  protected JSONAbstractUnmarshalEventHandler(JSONUnmarshalScopeProvider scopeProvider)
  {
    super(scopeProvider);
    // Handlers nested in a scope never allow fragments; the fragment check in accept() applies
    // only without a scope provider.
    this.fragmentsAllowed = false;
  }

  protected JSONAbstractUnmarshalEventHandler(boolean fragmentsAllowed)
  {
    super(null);
    this.fragmentsAllowed = fragmentsAllowed;
  }

  protected JSONAbstractUnmarshalEventHandler()
  {
    this(false);
  }

  @Override
  public Acceptance accept(JSONToken event) throws BadRequestException
  {
    // Checked only while no token is open and there is no enclosing scope: then a scalar, such as
    // a bare 42, is a fragment and is rejected unless fragments are allowed.
    if (!fragmentsAllowed && getScopeProvider() == null && !hasToken() && isFragment(event))
    {
      return reject(event);
    }
    Acceptance acceptance = process(Acceptance.ACCEPTED, event);
    // A REJECTED result from process() goes through reject(), so subclasses can report or replace
    // it.
    if (acceptance == Acceptance.REJECTED)
    {
      acceptance = reject(event);
    }
    return acceptance;
  }

  @Override
  public Object getResult()
  {
    return result;
  }

  protected abstract Acceptance process(Acceptance acceptance, JSONToken event) throws BadRequestException;

  /**
   * Subclasses may override this to throw a BadRequestException instead of returning REJECTED.
   */
  protected Acceptance reject(JSONToken event) throws BadRequestException
  {
    return Acceptance.REJECTED;
  }

  protected void setResult(Object result)
  {
    this.result = result;
  }

  private static boolean isFragment(JSONToken event)
  {
    switch (event.type())
    {
      case START_OBJECT :
      case START_ARRAY :
        return false;
      default :
        return true;
    }
  }

  private final boolean fragmentsAllowed;
  private Object result;
}
