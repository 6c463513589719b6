/*
 * Serves static content matched by the injected content rules. canDispatch looks up the request
 * path, using the request's locale preference, and returns a score whose handle is the matched
 * ContentInfo. dispatch casts that handle back, checks the content's security constraint against
 * the request, and returns a resource for the content URI. A path containing a '?' is never
 * matched, so such requests fall through to other dispatchers.
 */
package oracle.dbtools.rt.web.content;

import java.io.IOException;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.locale.LocalePreference;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.HttpResources;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.WebException;

/**
 * Serves static content.
 */
public class StaticContentHandler implements ResourceDispatcher {
  /**
   * Injected rules that map a locale preference and path to a ContentInfo, or to null when nothing
   * matches.
   */
  @Reference
  private ContentRules contentRules;

  @Override
  public Score canDispatch(final RequestEntity request) {
    final String path = request.path();
    //--- Check if there is any query string on the request path. If there is then do not serve content that matches the content rules.
    if (!hasQueryString(path)) {
        final ContentInfo content = this.contentRules.match(LocalePreference.preference(request), path);
        if (content != null) {
            // The content's security config goes into the score, and the ContentInfo is carried as
            // the handle so dispatch does not repeat the lookup.
            return new Score(DispatchableResourceType.BUILT_IN_RESOURCE, 1, content.security(), content);
        }
    }
    return RequestHandler.NO_MATCH;
  }

  private static boolean hasQueryString(final String path) {
      return path.indexOf('?') != -1;
  }

  @Override
  public HttpResource dispatch(Score score, final RequestEntity request) throws IOException {
    // Callers that pass no score get the same evaluation canDispatch would give.
    if (score == null) {
      score = canDispatch(request);
    }
    // Negative scores are rejected with a 404 before the handle is read.
    if (score.score() < 0) {
      throw WebException.notFound();
    }
    // The cast relies on the score having been produced by canDispatch above, which stores the
    // ContentInfo as the handle.
    final ContentInfo content = (ContentInfo) score.handle();
    authorize(request, content);
    return HttpResources.resource(content.uri());
  }

  private void authorize(final RequestEntity request, final ContentInfo content) {
    final SecurityConfig security = content.security();
    // The request is checked against the content's security config before any resource is built.
    request.verifySecurityConstraint(security);
  }
}
