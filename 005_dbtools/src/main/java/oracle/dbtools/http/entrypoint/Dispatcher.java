/*
 * Picks the servlet for an HTTP request and runs it. choose asks the DispatchableServletsChooser
 * for a candidate. It fails with 405 when the score lists allowed methods for a request that is
 * neither OPTIONS nor HEAD, and with a not-found error when the score is no match. dispatch
 * initialises the chosen servlet and attaches the score to a copy of the request. It then runs the
 * before hooks, services the request and destroys the servlet in a finally. A HEAD request on a
 * resource that allows GET is run as GET against a body-discarding response, and that response's
 * status and headers are then copied to the real one.
 */
package oracle.dbtools.http.entrypoint;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.http.dispatch.DispatchableServletsChooser;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.dispatch.hooks.DispatchHooks;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.ErrorResponseHandler;

/**
 * Chooses and dispatches a request using DispatchableServlets.
 * 
 * This class does very little. It simply sends the request off to DispatchableServlets 
 * which finds a servlet to handle the request.
 */
@Provides
public class Dispatcher {
	private final ContentTypes contentTypes;
	private final DispatchHooks hooks;
	private final Log log;
	private final HttpRequests requests;
	private final DispatchableServletsChooser servlets;

	@Inject
	public Dispatcher(Log log, DispatchableServletsChooser servlets, HttpRequests requests, ContentTypes contentTypes,
			DispatchHooks hooks) {
		this.log = log;
		this.requests = requests;
		this.contentTypes = contentTypes;
		this.hooks = hooks;
		
		this.servlets = servlets;
	}

	/**
	 * The allowed-methods check runs before the match check. A POST whose score lists [GET] throws
	 * MethodNotAllowedException([GET]) whatever isMatch says. An OPTIONS or HEAD request with the
	 * same score skips that check and fails only if the score is no match. A null or empty allowed
	 * list also skips it.
	 */
	public ChosenDispatcher<ServletRequest> choose(HttpServletRequest request) throws MethodNotAllowedException, DispatcherNotFoundException {
	    final ChosenDispatcher<ServletRequest> chosen = servlets.choose(request);
	    
	    final DispatchScore score = chosen.score();
		if (!HttpMethod.OPTIONS.equals(request.getMethod()) && !HttpMethod.HEAD.equals(request.getMethod()) && score instanceof HasAllowedMethods) {
			final HasAllowedMethods incorrectMethodScore = (HasAllowedMethods) score;

			if (!NullOrEmpty.nullOrEmpty(incorrectMethodScore.allowedMethods())) {
				log.fine("Attempted to invoke resource with incorrect HTTP method, allowed methods:"
						+ incorrectMethodScore.allowedMethods());

				throw new MethodNotAllowedException(incorrectMethodScore.allowedMethods());
			}
		}
		if (!score.isMatch()) {
			log.fine("Could not find any dispatcher to handle request:\n" + request);
			// The not-found error carries the chooser's annotated() dispatchables as its metadata.
			throw new DispatcherNotFoundException(servlets.annotated());
		}
	    
	    return chosen;
	}
	
	/**
	 * Dispatches a servlet request to any servlet that can handle the requested content.
	 * 
	 * @param config Servlet configuration
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void dispatch(ServletConfig config, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	    // get dispatcher
		final ChosenDispatcher<ServletRequest> chosen = choose(request);
		final DispatchScore score = chosen.score();
		final Dispatchable<ServletRequest> dispatcher = chosen.dispatcher();
		// Any other Dispatchable type fails this cast with ClassCastException. A null dispatcher
		// becomes an InternalServerException before init is reached.
		DispatchableServlet servlet = (DispatchableServlet) dispatcher;
		if (servlet == null)
			throw new InternalServerException();
		servlet.init(config);

		// override HEAD requests
		final HttpServletRequestBuilder modifiedRequest = requests.modify(request).addAttribute("oracle.dbtools.http.servlet.dispatch.score", score);

		// resp stays the real response except for a HEAD that isHeadRequest accepts. The later
		// identity check resp != response depends on this.
		HttpServletResponse resp = response;
		// Take a HEAD on a resource whose score allows [GET, PUT]. choose let it through, so here
		// the method becomes GET and the body goes to a NullServletResponse that discards it.
		if (isHeadRequest(request, score)) {
			modifiedRequest.method(HttpMethod.GET.method());
			resp = new NullServletResponse(request, contentTypes);
		}

		// service request
		final HttpServletRequest withScore = modifiedRequest.build();
		try {
			// hooks.before may return a replacement request. When it returns null the servlet is
			// not serviced, and this method writes nothing to the response.
			final HttpServletRequest preprocessed = hooks.before(servlet, withScore, resp);

			if (preprocessed != null) {
				servlet.service(score, preprocessed, resp);

				// pass the buffered status and headers on to the client
				if (resp != response) {
					// Only the HEAD path reaches here, so this cast holds. Headers are copied one
					// entry at a time with addHeader, so a name with several values keeps all of
					// them. The status is set after the headers.
					final NullServletResponse silentResponse = (NullServletResponse) resp;
					final int status = silentResponse.getStatus();
					final EntityHeaders headers = silentResponse.getHeaders();

					// copy buffered response headers
					for (final Map.Entry<? extends CharSequence, String> header : headers.entries()) {
						response.addHeader(header.getKey().toString(), header.getValue());
					}
					response.setStatus(status);
				}
			}
		} catch (final ServletResponseException e) {
			// check for error handler
			boolean handled = false;
			// Only ServletResponseException is caught. The handler receives withScore and the
			// original response, not the preprocessed request or the HEAD buffer. A non-error
			// status, a servlet that is not an ErrorResponseHandler, or onError returning false
			// all lead to a rethrow.
			if (servlet instanceof ErrorResponseHandler) {
				final ErrorResponseHandler errorHandler = (ErrorResponseHandler) servlet;

				// handle only error codes
				final int statusCode = e.statusCode();
				if (HttpStatusCode.isError(statusCode)) {
					handled = errorHandler.onError(withScore, response, statusCode, e);
				}
			}

			if (!handled) {
				throw e;
			}
		} finally {
			servlet.destroy();
		}
	}

	private boolean hasGetHandler(final HasAllowedMethods score) {
		for (String method : score.allowedMethods()) {
			if (HttpMethod.GET.equals(method)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only for a HEAD request whose score is a HasAllowedMethods listing GET. Any other HEAD
	 * keeps its method and writes to the real response.
	 */
	private boolean isHeadRequest(final HttpServletRequest request, final DispatchScore score) {
		return HttpMethod.HEAD.equals(request.getMethod()) && score instanceof HasAllowedMethods
				&& hasGetHandler((HasAllowedMethods) score);
	}
}
