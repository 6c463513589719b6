/*
 * Lets callers fetch a metadata cache per principal, either loading it on demand or only when
 * already present, and ask for its invalidation.
 */
package oracle.dbtools.rt.resource.templates.cache;

import oracle.dbtools.common.util.CompoundPrincipal;

public interface MetadataCaches {
  MetadataCache getIfPresent(CompoundPrincipal principal);
  MetadataCache get(CompoundPrincipal principal);
  void invalidateCache(CompoundPrincipal principal);
}
