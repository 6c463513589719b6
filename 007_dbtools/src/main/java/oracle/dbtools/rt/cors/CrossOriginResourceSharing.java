/*
 * Implements CORS handling. As a dispatcher it claims preflight requests: OPTIONS requests
 * carrying Origin and Access-Control-Request-Method, when another dispatcher can serve the
 * requested method for an allowed origin. It answers them with an empty body carrying
 * Allow-Origin, Allow-Methods and optionally Allow-Headers and Allow-Credentials. For ordinary
 * cross-origin requests, simpleRequest decorates an existing response with Allow-Origin, optional
 * Allow-Credentials and Expose-Headers. choose re-queries the RequestDispatchers service with the
 * requested method in an X-APEX-METHOD header, and the Score it gets back supplies the CORS flag
 * and allowed origins used for every later check. Set-Cookie and the APEX headers are never listed
 * as exposable.
 */
package oracle.dbtools.rt.cors;

import java.io.IOException;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Selectors;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.web.ApexHeaders;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.HttpResources;
import oracle.dbtools.rt.web.RequestDispatchers;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.WebException;

@Service(provides = {CrossOriginResourceSharing.class, ResourceDispatcher.class}, priority = 2)
public class CrossOriginResourceSharing implements ResourceDispatcher {
		
	@Override
	public Score canDispatch(RequestEntity request) {
		
		Score score = NO_MATCH;
		
		Score corsScore = choose(request);
		
		if (!NO_MATCH.equals(corsScore)) {
			
			// The wrapper scores 10 above the target resource's own score (for example 50 becomes
			// 60), uses SecurityConfigs.NONE, and keeps the inner score as its handle so dispatch
			// can recover it.
			score = new Score(corsScore.type(), corsScore.score() + 10, SecurityConfigs.NONE, corsScore, corsScore.originsAllowed(), corsScore.allowedMethods(), true);
			
		}
		
		return score;
		
	}

	@Override
	public HttpResource dispatch(Score score, RequestEntity request) throws IOException {
		
		Score corsScore = null;
		
		// With no score, the inner score is recomputed, and may come back as NO_MATCH.
		if (score == null) {
			corsScore = choose(request);
		} else {
			// The handle is the inner Score stored by canDispatch, not the wrapper.
			corsScore = (Score) score.handle();
		}
		
		Entity response = preFlightRequest(request, corsScore);
		
		return HttpResources.noVersion(response);
		
	}

	public Entity simpleRequest(RequestEntity request, Entity response, Score score) {

		// Preflight requests are excluded because dispatch answers them separately.
		boolean isPreflight = isPreflightRequest(request);
		
		if(!isPreflight && score.isCorsEnabled() && hasRequestOrigin(request)) {
			
			String requestOrigin = requestOrigin(request);
			
			if(isValidRequestOrigin(requestOrigin, score)) {

				EntityHeadersBuilder builder = Entities.headers();
				// Allow-Credentials is added only when the origin is in the explicit origins list;
				// a public resource that accepts an unlisted origin gets Allow-Origin alone.
				allowRequest(builder, requestOrigin, allowsCredentials(requestOrigin, score));
				// Exposable names are taken from the original response headers, before the CORS
				// headers are merged in.
				exposeResponseHeaders(builder, response.headers());
				Entity corsResponse = Entities.merge(response, builder.build());
				return corsResponse;
			}
		}
		
		return response;

	}

	// This overload always adds Allow-Credentials; only the error-response path uses it.
	private static void allowRequest(EntityHeadersBuilder builder, String requestOrigin) {
		allowRequest(builder, requestOrigin, true);
	}

	private static void allowRequest(EntityHeadersBuilder builder, String requestOrigin, boolean withCredentials) {
		builder.header("Access-Control-Allow-Origin", requestOrigin);				
		if (withCredentials) {
			builder.header("Access-Control-Allow-Credentials", "true");
		}
	}

	// Returns false when either input is null or the score lists no origins.
	private boolean allowsCredentials(String requestOrigin, Score score) {
		if (requestOrigin == null || score == null) {
			return false;
		}
		Iterable<String> originsAllowed = score.originsAllowed();
		return originsAllowed != null && allowed(requestOrigin, originsAllowed);
	}


	private boolean allowed(String requestOrigin, Iterable<String> originsAllowed) {
		// Origins are compared by exact string equality, so case and trailing slashes must match.
		return Iterables.contains(originsAllowed, Selectors.<String> eq(requestOrigin));
	}
	
	
	// Any request whose method is not OPTIONS gets NO_MATCH, because corsRequestMethod returns
	// null for it.
	private Score choose(RequestEntity request) {
		
		boolean isCORSRequest = hasRequestOrigin(request);
		
		if(isCORSRequest) {
			
			try {
				
				String corsMethod = corsRequestMethod(request);
				if (corsMethod != null) {
					
					// The requested method travels in X-APEX-METHOD on a merged copy of the
					// request with a null body, so the other dispatchers score the actual method
					// rather than OPTIONS.
					EntityHeaders hdrs = Entities.headers("X-APEX-METHOD", corsMethod);
					
					RequestEntity corsRequest = Requests.merge(request, Entities.entity(null, hdrs));
					
					Score corsScore = dispatchers().canDispatch(corsRequest);
					
					String requestOrigin = requestOrigin(request);
					
					if (isValidRequestOrigin(requestOrigin, corsScore)) {
						return corsScore;
					}

				}
				
			} catch (IOException io) {
				// Any IOException from scoring becomes an internal-error WebException.
				throw WebException.internalError(io);
			}

		}	
		
		return NO_MATCH;
		
	}
	
	
	private String corsRequestMethod(RequestEntity request) {
		
		// Only OPTIONS requests count as preflight; the header is ignored on other methods.
		if (HttpMethod.OPTIONS.equals(request.method())) {
			
			EntityHeader header = request.headers().header("Access-Control-Request-Method");
			
			if (header != null) {
				return header.value();
			}

		}
		
		return null;
		
	}
	
	private RequestDispatchers dispatchers() {
		// Looked up on each call rather than held in a field.
		return ServiceLocator.acquire(RequestDispatchers.class);
	}
	
	
	// Used for error responses: credentials are always allowed, and the exposed list is computed
	// from the headers already in the builder, including the Allow-Origin just added.
	public static void corsEnableErrorResponseHeaders(String corsOrigin, EntityHeadersBuilder responseHeaders) {
		
		if (corsOrigin != null) {
			// allow the requesting origin
			allowRequest(responseHeaders, corsOrigin);
			// expose response headers now
			exposeResponseHeaders(responseHeaders, responseHeaders.build());
		}

	}


	private static void exposeResponseHeaders(EntityHeadersBuilder builder, EntityHeaders responseHeaders) {

		Iterable<String> exposableHeaders = Iterables.select(responseHeaders, IS_EXPOSABLE);
		// The header is set with an iterable of names, which may be empty.
		builder.header("Access-Control-Expose-Headers", exposableHeaders);

	}
	
	
	public static boolean hasRequestOrigin(RequestEntity request) {
		return null != requestOrigin(request);
	}
	
	private boolean isPreflightRequest(RequestEntity request) {
		return null != corsRequestMethod(request);
	}
	
	
	private boolean isValidRequestOrigin(String requestOrigin, Score score) {
		
		// A public resource accepts any origin; otherwise the origin must appear in the score's
		// list, and a NO_MATCH or CORS-disabled score always fails.
		if (score != null && !NO_MATCH.equals(score) && score.isCorsEnabled()) {
			
			if(RequestDispatchers.isPublicResource(score)) {
				return true;
			} else {
				Iterable<String> originsAllowed = score.originsAllowed();
				return allowed(requestOrigin, originsAllowed);
			}
		}
		
		return false;
		
	}
	

	private Entity preFlightRequest(RequestEntity request, Score corsScore) {
		
		EntityHeader corsRequestHeaders = request.headers().header("Access-Control-Request-Headers");
		
		EntityHeadersBuilder preFlightHeaders = Entities.headers();
		
		if (corsRequestHeaders != null) {
			
			// Echoes every requested header name back as allowed.
			preFlightHeaders.header("Access-Control-Allow-Headers", corsRequestHeaders.values());
			
		}
		
		String requestOrigin = requestOrigin(request);

		// Uses the three-argument form, so credentials are allowed only for origins in the
		// explicit list.
		allowRequest(preFlightHeaders, requestOrigin, allowsCredentials(requestOrigin, corsScore));				

		String corsMethod = corsRequestMethod(request);
		
		// Only the single requested method is advertised, not every method the resource supports.
		preFlightHeaders.header("Access-Control-Allow-Methods", corsMethod);
		
		return Entities.entity(null, preFlightHeaders.build());
		
	}
	
	// Returns null for a null request or a missing Origin header; hasRequestOrigin relies on that
	// null.
	public static String requestOrigin(RequestEntity request) {
		if(request != null) {
			EntityHeader origin = request.headers().header("Origin");		
			if (origin != null) {
				return origin.value();
			}
		}
		
		return null;
	}

	private static final Iterable<String> DO_NOT_EXPOSE_HEADERS = Iterables.merge(Iterables.iterable(new String[]{HttpHeader.SET_COOKIE.text()}), Iterables.iterable(ApexHeaders.ALL));
	
	private static final Selector<String> IS_EXPOSABLE = new Selector<String>() {
		@Override public Boolean apply(String header) {
			// Matching is case-insensitive, so set-cookie is withheld just like Set-Cookie.
			boolean exposable = !Iterables.contains(DO_NOT_EXPOSE_HEADERS, Selectors.equalsIgnoreCase(header));
			return exposable;
		}
	};
	


}
