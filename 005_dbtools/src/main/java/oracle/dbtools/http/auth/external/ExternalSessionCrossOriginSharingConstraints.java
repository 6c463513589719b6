/*
 * Builds cross-origin constraints from configured origins. With no entries the policy is DENY.
 * With any entries the policy is ALLOW, and every entry except the wildcard "*" becomes an allowed
 * origin.
 */
package oracle.dbtools.http.auth.external;

import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.cors.CrossOriginSharingConstraints;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

class ExternalSessionCrossOriginSharingConstraints 
  implements CrossOriginSharingConstraints 
{
  private final CrossOriginSharingPolicy policy;
  
  private final Set<String> allowedOrigins;  

  /**
   * Delegates to the Iterable constructor, so both forms apply the same rules.
   */
  ExternalSessionCrossOriginSharingConstraints(String... origins) {
    this(Iterables.iterable(origins));
  }
    
  @Override
  public String toString() {
    return "ExternalSessionCrossOriginSharingConstraints [policy=" + policy + ", allowedOrigins=" + allowedOrigins + "]";
  }
  
  ExternalSessionCrossOriginSharingConstraints(Iterable<String> origins) {
    int originCount = Iterables.size(origins);
    CrossOriginSharingPolicy policy = CrossOriginSharingPolicy.DENY;
    Set<String> allowedOrigins = new LinkedHashSet<String>();
    
    if (originCount > 0) {
      // if the user configured allowed origins then we should not allow arbitrary 
      // origins.
      policy = CrossOriginSharingPolicy.ALLOW;
      for (String origin : origins) {
        if (!"*".equals(origin)) {
          allowedOrigins.add(origin);
        }
      }
    }
    
    this.policy = policy;
    this.allowedOrigins = allowedOrigins;
  }
  
  @Override
  public CrossOriginSharingPolicy policy() {
    return policy;
  }

  @Override
  public Iterable<String> allowedOrigins() {
    return allowedOrigins;
  }
}
