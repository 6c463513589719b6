/*
 * A dispatch score that also offers a cache key and the dispatcher to store under it, so a match
 * can be reused for later requests.
 */
package oracle.dbtools.rest.resource.cache;

import javax.servlet.ServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;

public interface CacheableScore extends DispatchScore {

  public Object key();

  public Dispatchable<ServletRequest> value();

}
