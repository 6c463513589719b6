package oracle.dbtools.json.marshal;

import java.util.LinkedList;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Keeps a stack of the open JSON tokens (containers and pending property names). The scope token
 * is the top of this stack or, while it is empty, the scope token of the enclosing provider.
 */
public abstract class JSONAbstractUnmarshalScopeProvider implements JSONUnmarshalScopeProvider
{
  protected JSONAbstractUnmarshalScopeProvider(JSONUnmarshalScopeProvider scopeProvider)
  {
    this.scopeProvider = scopeProvider;
  }

  @Override
  public JSONToken getScopeToken()
  {
    if (!tokens.isEmpty())
    {
      return tokens.peek();
    }
    // With no open token the enclosing provider's scope applies; at the outermost level with
    // nothing open the result is null.
    return scopeProvider == null ? null : scopeProvider.getScopeToken();
  }

  @Override
  public JSONToken.Type getScopeTokenType()
  {
    JSONToken token = getScopeToken();
    return token == null ? null : token.type();
  }

  protected JSONUnmarshalScopeProvider getScopeProvider()
  {
    return scopeProvider;
  }

  protected boolean hasToken()
  {
    return !tokens.isEmpty();
  }

  protected JSONToken peekToken()
  {
    return tokens.peek();
  }

  protected JSONToken popToken()
  {
    // Throws a NoSuchElementException when nothing is open, so every pop must match an earlier
    // push.
    return tokens.pop();
  }

  protected void pushToken(JSONToken token)
  {
    tokens.push(token);
  }

  private final JSONUnmarshalScopeProvider scopeProvider;
  private final LinkedList<JSONToken> tokens = new LinkedList<JSONToken>();
}
