package oracle.dbtools.json.marshal;

public interface JSONParameterUnmarshalEventHandler extends JSONUnmarshalEventHandler
{
  /**
   * Whether a JSON parameter is accepted for unmarshalling into the target type,
   * given its name -- which may be escaped via an alias that is not a valid Java name.
   * @param parameterName JSON parameter name
   * @return whether the parameter is accepted
   */
  boolean acceptsParameter(String parameterName);

  /**
   * Narrows the return types of the inherited methods so chained calls keep the parameter-handler
   * type.
   */
  public interface Builder extends JSONUnmarshalEventHandler.Builder
  {
    @Override
    JSONParameterUnmarshalEventHandler build();
    
    @Override
    public JSONParameterUnmarshalEventHandler.Builder scopeProvider(JSONUnmarshalScopeProvider scope);

    @Override
    public JSONParameterUnmarshalEventHandler.Builder allowFragment(boolean allowFragment);
  }
}
