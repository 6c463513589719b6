/*
 * Chooses the best-matching resource dispatcher for a request and runs it, timing both steps.
 * canDispatch and dispatch share choose, which packs the winning score and its dispatcher into a
 * pair held as the score's handle; dispatch unpacks that pair. Unless the resource is public,
 * dispatch authenticates the request, then validates the decoded path and takes the response. A
 * response with a forward header is dispatched again inside the same context and wrapped in
 * Forwarded; otherwise CORS handling runs and the result is wrapped in NotForwarded. activate must
 * run first, since it creates the timers both entry points use.
 */
package oracle.dbtools.rt.web;

import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.HttpHeader;
import java.io.Closeable;
import java.io.IOException;
import java.net.URI;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.FilePathSyntax;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.AuthenticationService;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.cors.CrossOriginResourceSharing;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplatesDispatcher;

@Service(provides = RequestDispatchers.class)
public class RequestDispatchers implements ResourceDispatcher {
  
  @Override
  public Score canDispatch(RequestEntity request) {
    // Only the selection is timed; the returned score keeps the chosen dispatcher in its handle,
    // so dispatch can reuse it without choosing again.
    ExecutionTiming timer = canDispatchTimer.start();
    try {
      return choose(request);
    } finally {
      timer.stop();
    }
  }
  

	@Override
  public HttpResource dispatch(Score score, RequestEntity request) throws IOException {
    ExecutionTiming timer = dispatchTimer.start();
    try {
      // A null score means the caller skipped canDispatch, so selection runs here.
      if (score == null) {
		score = choose(request);
	  }
      if (!Score.isMatch(score)) {
		throw WebException.notFound();
	  }

      // Precondition: the handle is the pair built by score(score, candidate) in choose; the
      // unwrapped first element is the score the dispatcher itself returned.
      @SuppressWarnings("unchecked")
      final Pair<Score, ResourceDispatcher> target = (Pair<Score, ResourceDispatcher>)score.handle();
      score = target.first();

      final ResourceDispatcher dispatcher = target.second();
      if (dispatcher == null) {
        Requests.log(request, request.base() + request.path() + " not found");
        throw WebException.notFound();
      }

      try {
        // Authentication runs before path validation, so a request for a protected resource fails
        // authentication before its path is checked.
        final RequestEntity authenticatedRequest = authenticate(score, request);

      	// The query string is stripped and the path URL-decoded before validation, so illegal
      	// characters sent encoded are caught as well.
      	final String requestPath = URLEncoding.decode(QueryString.parse(request.path()).path());
        if (!FilePathSyntax.isValid(requestPath, true)) {
        	// An unbound template parameter in the path yields its own error in preference to the
        	// generic 400 for illegal characters.
        	WebException unsound = ResourceTemplatesDispatcher.checkForUnboundParameters(requestPath);
        	if (null == unsound) {
        		throw WebException.badRequest(Reason.reason("request_path", new TranslatableMessage(ResourceTemplateMessages.class, "HttpEndpointBase.1", "The request path contains illegal characters")));
        	}
        	else {
        		throw unsound;
        	}
        }
        final HttpResource target2 = dispatcher.dispatch(score, authenticatedRequest);
        Entity response = null;
          response = target2.response(authenticatedRequest);
          final HttpResource forwarded = forward(dispatcher, authenticatedRequest, response);
          if (forwarded != null) {
            return forwarded;
          }
          // CORS processing gets the dispatcher's score, so that score's allowed origins, methods
          // and CORS flag apply.
          final Entity corsReponse = cors.simpleRequest(authenticatedRequest, response, score); 
          return new NotForwarded(target2, corsReponse);
      } catch (final WebException e) {
        // Failures from authentication, path checks, the dispatcher and forwarding are all marked
        // with whether the resource is public before being rethrown.
        e.publicResource(isPublicResource(score));
        throw e;
      }
    } finally {
      timer.stop();
    }
  }
	
	/**
	 * Must run before canDispatch or dispatch, which call start on these timers.
	 */
	protected void activate(ServiceProperties props) {
	  canDispatchTimer = timers.timer(CAN_DISPATCH);
	  dispatchTimer = timers.timer(DISPATCH);
	}

	/**
	 * Returns the request unchanged for public resources, or when the verifier yields no user;
	 * otherwise returns the request carrying the verified principal. A WebException from verify is
	 * logged and rethrown.
	 */
	private RequestEntity authenticate(final Score score, final RequestEntity request) {
		if (isPublicResource(score)) {
			Requests.log(request, request.path() + " is a public resource");
			return request;
		}

		try {
			final CompoundPrincipal user = auth.verify(score.securityRealm(), request);
			if (user == null) {
				Requests.log(request, "Authenticator asserts " + request.path() + " is a public resource");
				return request;
			}

			Requests.log(request, request.path() + " authorized as: " + user.getName());
			return Requests.principal(request, user);
		} catch (final WebException e) {
			Requests.log(request, request.path() + " failed authentication");
			throw e;
		}
	}

	private Score choose(final RequestEntity request) {
		// This class provides only itself, so it is not among the dispatchers it chooses from.
		final Iterable<ResourceDispatcher> dispatchers = ServiceLocator.acquireAll(ResourceDispatcher.class);

		ResourceDispatcher candidate = null;
		Score score = NO_MATCH;

		// Type ranks above score: a dispatcher replaces the current candidate only with a higher
		// type, or the same type and a strictly higher score. So on a tie the one met first stays;
		// with the current candidate at score 10, an equal-type 10 is ignored and an 11 wins.
		for (final ResourceDispatcher dispatcher : dispatchers) {
			final Score weighting = dispatcher.canDispatch(request);

			final DispatchableResourceType weightingType = weighting.type();
			final DispatchableResourceType scoreType = score.type();

			final int diff = DispatchableResourceType.compare(weightingType, scoreType);
			if (diff > 0 || (diff == 0 && weighting.score() > score.score())) {
				Requests.log(request,
						"Choosing: " + dispatcher.getClass().getName() + " as current candidate with score: " + weighting);

				candidate = dispatcher;
				score = weighting;
			}
		}

		// The best score found may still be a non-match; dispatch turns the returned NO_MATCH into
		// a 404.
		if (Score.isMatch(score) && candidate != null) {
			Requests.log(request, "Chose " + candidate.getClass().getName() + " as the final candidate with score: "
					+ score + " for: " + request.method() + " " + request.path());

			return score(score, candidate);
		}

		Requests.log(request, "No candidate found for: " + request.method() + " " + request.path() + " in context: " + request.base());
		return NO_MATCH;
	}

	/**
	 * Returns null unless the response has an X-APEX-FORWARD header whose target, resolved against
	 * the document base, lies inside the request's base. A null relative path means the target
	 * falls outside this context, which is only logged.
	 */
	private HttpResource forward(ResourceDispatcher dispatcher, RequestEntity request, Entity response) throws IOException {
    final EntityHeader forwardTo = response.headers().header("X-APEX-FORWARD");
    final EntityHeadersBuilder additionalHeaders = Entities.headers();
    // The status code header is copied before the original response is closed, so it can be
    // replayed on the forwarded response.
    final EntityHeader statusCode = response.headers().header("X-APEX-STATUS-CODE");
    if (statusCode != null) {
      additionalHeaders.header("X-APEX-STATUS-CODE", statusCode.value());
    }
		if (forwardTo != null) {
			final String forwardedLocation = forwardTo.value();

			final URI resolved = URIs.resolve(URIs.create(Requests.documentBase(request)), forwardedLocation);
			final URI baseUri = URIs.create(request.base());
			final String relativePath = URIs.relativeTo(baseUri, resolved);
			if (null != relativePath) {
				// The original response is closed because only the forwarded response is returned.
				Closeables.close(response);

				Requests.log(request, dispatcher.getClass().getName() + " forwarded request to: " + relativePath);
				// A null score makes selection run again for the new path; the forwarded response
				// may itself forward, nesting Forwarded wrappers.
				final HttpResource forwarded = dispatch(null, Requests.forward(request, relativePath, true, null));
				return new Forwarded(relativePath, request, forwarded, additionalHeaders.build());
			} else {
				Requests.log(request, "Not forwarding to: " + resolved + " which falls outside of this context: "
						+ request.base());
			}
		}

		return null;
	}

	/**
	 * Copies every field of the chosen score, but replaces its handle with the pair of that score
	 * and its dispatcher.
	 */
	private Score score(Score score, ResourceDispatcher candidate) {
		return new Score(score.type(), score.score(), score.securityRealm(), Pair.pair(score, candidate),
		    score.originsAllowed(), score.allowedMethods(), score.isCorsEnabled());
	}

	/**
	 * A missing security config or the NONE realm counts as public; such resources skip
	 * authentication entirely.
	 */
	public static boolean isPublicResource(Score score) {
		final SecurityConfig securityRealm = score.securityRealm();
		if (securityRealm == null) {
			return true;
		}
	  final AuthenticationRealm authRealm = securityRealm.realm();
	  boolean isPublic = AuthenticationRealm.NONE.equals(authRealm);
	  return isPublic;
	}

	@Reference private AuthenticationService auth;
	@Reference private CrossOriginResourceSharing cors;
	@Reference private ExecutionTimers timers;
	
	private ExecutionTimer canDispatchTimer;
	private ExecutionTimer dispatchTimer;
	
	private final ETags etags = new ETags();

	/**
	 * Response for a forwarded request: it builds the forwarded response on demand and adds the
	 * carried status code header and a Location header for the forwarded path resolved against the
	 * original base.
	 */
	private final class Forwarded implements HttpResource {
		private Forwarded(String forwardTo, RequestEntity request, HttpResource forwarded, EntityHeaders additionalHeaders) {
			this.forwardTo = forwardTo;
			this.request = request;
			this.forwarded = forwarded;
			this.addtionalHeaders = additionalHeaders;
		}

		@Override
		public Entity response(RequestEntity notUsed) throws IOException {
			final String version = forwarded.version();

			Entity entity = forwarded.response(request);

			if (version != null && version.isEmpty()) {
			
				entity = etag(entity);
			}

			final URI baseURI = URIs.create(request.base());
			final URI absoluteLocation = URIs.resolve(baseURI, forwardTo);

			// Headers are merged in this order: the forwarded response's own, then the carried
			// status code, then Location.
			return Entities.entity(entity.body(), Entities.merge(Entities.merge(entity.headers(), addtionalHeaders), Entities.headers(HttpHeader.LOCATION, absoluteLocation.toASCIIString())));
		}

		@Override
		public String version() {
			return forwarded.version();
		}

		private Entity etag(Entity response) throws IOException {
			// Merges an empty ETag header into the response before passing it to the shared ETags
			// helper.
			return etags.etag(Entities.merge(response, GENERATE_ETAG));
		}

		private final EntityHeaders addtionalHeaders;
		private final HttpResource forwarded;
		private final String forwardTo;
		private final RequestEntity request;
	}

	/**
	 * Holds the response already processed for CORS; closing it closes that response, while
	 * version still comes from the dispatcher's resource.
	 */
	private final class NotForwarded implements HttpResource, Closeable {
		private NotForwarded(HttpResource resource, Entity response) {
			this.resource = resource;
			this.response = response;
		}

		@Override
		public void close() throws IOException {
			Closeables.close(response);
		}

		@Override
		public Entity response(RequestEntity request) throws IOException {
			return response;
		}

		@Override
		public String version() {
			return resource.version();
		}

		private final HttpResource resource;
		private final Entity response;
	}

	private static final EntityHeaders GENERATE_ETAG = Entities.headers(HttpHeader.ETAG, "");
	/**
	 * canDispatch is timed at the fine level, dispatch at the normal timing level.
	 */
	private static final TimingPoint CAN_DISPATCH = new TimingPoint(TimingPoint.FINE_TIMING, "legacy canDispatch");
	private static final TimingPoint DISPATCH = new TimingPoint(TimingPoint.TIMING, "legacy Dispatch");
}
