/*
 * Decides whether an HTTP request is addressed to one of the versioned API descriptions, and with
 * what priority. canDispatch first finds the owning API with getAPI, then resolves the version,
 * then tests the request against the base path, version, metadata catalog, metadata document and
 * "ancestor" URIs. The protected predicates hold no state of their own. They only compare the
 * request's URI with URIs that the APIDescription derives from that same request, so the
 * descriptions map is the only shared state.
 */
package oracle.dbtools.rest.versioning;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.dispatch.PriorityDispatchScore;
import oracle.dbtools.http.routes.PathToken;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternsProvider;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.http.versioning.MetadataDocument;

public class APIDescriptionChooser implements Dispatchable<ServletRequest> {

  /**
   * Keyed by base path, as the inline note says, though getAPI only uses the key to look up each
   * description in turn.
   */
  final Map<String, APIDescription> /* basePath -> api */apiDescriptions;

  public APIDescriptionChooser(
      final Map<String, APIDescription> apiDescriptions) {
    this.apiDescriptions = apiDescriptions;
  }

  @Override
  public DispatchScore canDispatch(ServletRequest request) {
    // Stays CANNOT_DISPATCH for non-HTTP requests, for requests no API claims, and for requests
    // whose version cannot be resolved.
    DispatchScore o = DispatchScore.CANNOT_DISPATCH;
    if (request instanceof HttpServletRequest) {
      final APIDescription api = getAPI((HttpServletRequest) request);
      if (null != api) {
        final UriRequest uri = UriRequest.uriRequest((HttpServletRequest) request);
        final PriorityDispatchScore score = new PriorityDispatchScore(
            DispatchableResourceType.BUILT_IN_RESOURCE, 0);

        // A bare base path such as path info "/x" for base path "x" is accepted before any version
        // lookup, so it needs no version segment.
        if (("/" + api.basePath()).equals(uri.getPathInfo())) {
          o = score;
        } else {
          final APIVersion ver = getAPIVersion(api, (HttpServletRequest) request);
          if (null != ver) {
            if (isGetVersionRequest(api, uri, ver)
                || isGetMetadataCatalogRequest(api, uri, ver)
                || isGetMetadataDocumentRequest(api, uri, ver)) {
              o = score;
            } else if (isAutoAncestorRequest(api, uri, ver)) {
              // Ancestor paths get an overlapping built-in type and the smallest int priority.
              // They still dispatch, but are marked as overlapping other resources.
              o = new PriorityDispatchScore(
                  DispatchableResourceType.BUILT_IN_OVERLAPPING_RESOURCE,
                  Integer.MIN_VALUE);
            }
          }
        }
      }
    }
    return o;
  }

  /**
   * The first description in key-set iteration order that matches wins. When several APIs could
   * match, the result depends on the map's ordering.
   */
  protected APIDescription getAPI(final HttpServletRequest request) {
    APIDescription api = null;
    for (String apiBasePath : apiDescriptions.keySet()) {
      final APIDescription candidate = apiDescriptions.get(apiBasePath);
      // replaceLatest may return null for a candidate that cannot rewrite this request; such
      // candidates are skipped.
      final UriRequest requestUri = candidate.replaceLatest(UriRequest
          .uriRequest(request));
      if (null == requestUri) {
        continue;
      }
      final URI uri = requestUri.getURI();
      if (uri.equals(candidate.basePathURI(requestUri))
          || uri.equals(candidate.versionURI(requestUri))) {
        api = candidate;
        break;
      } else {
        // The prefix test is on strings, so any URI that starts with the catalog URI text matches.
        final URI metadataCatalogURI = candidate
            .metadataCatalogURI(requestUri);
        // the request may address a path below the metadata catalog
        if (null != metadataCatalogURI
            && uri.toString().startsWith(metadataCatalogURI.toString())) {
          api = candidate;
          break;
        }
        // Even when the URI matches none of the known URIs, a candidate still claims the request
        // when it can derive a version URI from it.
        if (null != candidate.versionURI(requestUri)) {
          api = candidate;
          break;
        }
      }

    }
    return api;
  }

  protected APIVersion getAPIVersion(final APIDescription api,
                                     final HttpServletRequest request) {
    final UriRequest uri = UriRequest.uriRequest(request);
    return api.version(uri);
  }

  protected boolean isAutoAncestorRequest(final APIDescription api,
                                          final UriRequest uri,
                                          final APIVersion ver) {
    // Only a URI ending in a slash can name an ancestor, and path info with "?" or "," is rejected
    // before any pattern is built from it.
    if (!uri.getURI().toASCIIString().endsWith("/")) {
      return false;
    }

    final String pathInfo = uri.getRawPathInfo();
    if (pathInfo.contains("?") || pathInfo.contains(",")) {
      return false;
    }

    final RoutePattern requestPattern = RoutePatternsProvider.getInstance()
        .routePattern(pathInfo);
    final List<PathToken> requestTokens = new ArrayList<PathToken>();
    for (PathToken token : requestPattern.tokens()) {
      requestTokens.add(token);
    }

    Set<RoutePattern> routes = api.routes().keySet();

    // A request that is itself a declared route is left to that route rather than treated as an
    // ancestor.
    if (routes.contains(requestPattern)) {
      return false;
    }

    for (RoutePattern candidate : routes) {
      final List<PathToken> candidateTokens = new ArrayList<PathToken>();
      for (PathToken token : candidate.tokens()) {
        candidateTokens.add(token);
      }
      // Each route is trimmed to its parent. For a route tokenized as a, separator, b, the last
      // token is dropped, leaving a, separator. That equals the tokens of a request for "a/", so
      // the request is an ancestor.
      PathToken lastToken = candidateTokens.get(candidateTokens.size() - 1);
      if (lastToken.type() != PathToken.Type.SEPARATOR) {
        candidateTokens.remove(candidateTokens.size() - 1);
        if (candidateTokens.equals(requestTokens)) {
          return true;
        }
      } else if (lastToken.type() == PathToken.Type.SEPARATOR) {
        // For a route ending in a separator, such as a, separator, b, separator, two tokens are
        // dropped, leaving a, separator again.
        candidateTokens.remove(candidateTokens.size() - 1);
        candidateTokens.remove(candidateTokens.size() - 1);
        if (candidateTokens.equals(requestTokens)) {
          return true;
        }
      }
    }

    return false;
  }

  protected boolean isGetMetadataCatalogRequest(final APIDescription api,
                                                final UriRequest uri,
                                                final APIVersion ver) {
    return uri.getURI().equals(api.metadataCatalogURI(uri));
  }

  protected boolean isGetMetadataDocumentRequest(final APIDescription api,
                                                 final UriRequest uri,
                                                 final APIVersion ver) {
    boolean isGetMetadataDocumentrequest = false;
    // The URI is rewritten by replaceLatest before the comparison, and the loop stops at the first
    // metadata document of this version whose URI matches.
    final UriRequest withLatestReplaced = api.replaceLatest(uri);
    for (MetadataDocument md : api.metadataDocuments(ver)) {
      if (withLatestReplaced.getURI().equals(
          api.metadataDocumentURI(withLatestReplaced, md))) {
        isGetMetadataDocumentrequest = true;
        break;
      }
    }
    return isGetMetadataDocumentrequest;
  }

  protected boolean isGetVersionRequest(final APIDescription api,
                                        final UriRequest uri,
                                        final APIVersion ver) {
    return uri.getURI().equals(api.versionURI(uri));
  }

}
