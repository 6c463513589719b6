/*
 * Finds the best resource template for a path. It takes the loader's candidates, lets
 * URITemplates.choose keep those that best match the path, and returns the first of that set.
 */
package oracle.dbtools.rt.resource.templates.jdbc;

import java.util.Iterator;
import java.util.Set;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.rt.resource.templates.v2.HasResourceTemplates;
import oracle.dbtools.rt.resource.templates.v2.ProtectedResourceTemplateMatch;
import oracle.dbtools.rt.uri.URITemplates;

final class JDBCResourceTemplates implements HasResourceTemplates
{
  private final JDBCResourceTemplateMatchLoader loader;
  
  JDBCResourceTemplates(final JDBCCallProvider jdbc)
  {
    this.loader = new JDBCResourceTemplateMatchLoader(jdbc);
  }

  @Override public ProtectedResourceTemplateMatch resourceTemplate(final CompoundPrincipal principal, final String path)
  {
    Iterator<ProtectedResourceTemplateMatch> candidates = null;
    try
    {
      candidates = loader.candidates(principal, path);
      // From the set of enabled templates identify the best matching template matching the given path.
      final Set<ProtectedResourceTemplateMatch> matches = URITemplates.choose(candidates, path);
      final ProtectedResourceTemplateMatch match = Iterables.first(matches);
      return match;
    }
    finally
    {
      // Closing in finally releases the candidate iterator whether a match is found or an
      // exception is thrown.
      Closeables.close(candidates);
    }
  }  
}
