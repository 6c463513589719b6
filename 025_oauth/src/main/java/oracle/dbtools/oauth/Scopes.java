/*
 * An injectable factory that lets other components create Scope objects, whose constructor is
 * package-private, passing every argument through unchanged.
 */
package oracle.dbtools.oauth;

import java.math.BigDecimal;
import java.util.List;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes the {@link Scope} of a client privilege.
 */
@Provides
public class Scopes {

  @Inject
  public Scopes() {
  }

  public Scope scope(BigDecimal id, String name, List<String> roles, String label, String description) {
    return new Scope(id, name, roles, label, description);
  }
}
