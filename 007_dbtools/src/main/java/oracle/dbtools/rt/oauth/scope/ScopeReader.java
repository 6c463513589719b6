/*
 * Builds a Scope from a JSON object one property at a time. Name, title and description are copied
 * as strings, each element of the roles and modules arrays is added individually, and any other
 * property name is ignored.
 */
package oracle.dbtools.rt.oauth.scope;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.json.JSONArray;
import oracle.dbtools.json.JSONProperty;
import oracle.dbtools.json.JSONValue;
import oracle.dbtools.rt.home.EntityReaderBase;
import oracle.dbtools.rt.home.tenants.TenantEntity;

public class ScopeReader extends EntityReaderBase<TenantEntity, Scope> {
  
  @Override
  protected Scope newEntity() {
    return new Scope();
  }

  @Override
  protected void processProperty( CompoundPrincipal principal, Scope scope, String name, JSONProperty prop ) {
    if ("name".equals( name ))
      scope.name( string( prop ));
    else if ("title".equals( name ))
      scope.title( string( prop ));
    else if ("roles".equals( name )) {
      JSONValue<?> value = prop.value();
      // A value that is not an array, or an element that is not a string, fails its cast with
      // ClassCastException; for example ["a","b"] calls requiredRole twice.
      JSONArray array = (JSONArray)value.value();
      for (JSONValue<?> item : array.values()) {
        scope.requiredRole( (String)item.value());
      }
    } else if ("description".equals( name ))
      scope.description( string( prop ));
    else if ("modules".equals( name )) {
      JSONValue<?> value = prop.value();
      JSONArray array = (JSONArray)value.value();
      for (JSONValue<?> item : array.values()) {
        scope.module( (String)item.value());
      }
    }
  }
}
