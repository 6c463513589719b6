/*
 * Writes an Entity, meaning headers plus a body stream, onto the servlet response for a request.
 * Requests enter through sendResponse(RequestEntity, HasResponse), which saves session attributes,
 * asks the resource for its entity and adds CORS headers when needed. sendResponse(String, Entity)
 * then fills in a missing content type from the servlet context's MIME mapping. Last,
 * sendResponse(Entity) copies the headers, status and body and flushes. Headers and status are set
 * before the body is drained, because once the servlet response is committed they can no longer
 * change.
 */
package oracle.dbtools.rt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.ContentDisposition;
import oracle.dbtools.rt.cors.CrossOriginResourceSharing;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.web.HasResponse;
import oracle.dbtools.rt.web.HasSessionAttributes;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

class ServletResponses {

	private final ServletContext ctx;
	private final HttpServletResponse response;

	ServletResponses(ServletContext ctx, HttpServletResponse response) {
		this.ctx = ctx;
		this.response = response;
	}

	HttpServletResponse response() {
		return response;
	}

	/**
	 * Content-Type and Content-Disposition go through their own setters, Location is set from the
	 * value location() reads, and X-APEX-STATUS-CODE becomes the status. Every other header is
	 * copied value by value with addHeader, so a multi-valued header keeps each of its values.
	 */
	void sendResponse(Entity response) throws IOException {
		EntityHeaders headers = response.headers();
		setContentType(this.response, headers);
		setContentDisposition(this.response, headers);
		for (String header : headers) {
			// This skips any header whose name starts with X-APEX- in any letter case, so these
			// never reach the client. It also skips the three headers that are set separately, so
			// none of them is emitted twice.
			if (!header.toUpperCase().startsWith("X-APEX-") && !HttpHeader.CONTENT_TYPE.matches(header)
					&& !HttpHeader.CONTENT_DISPOSITION.matches(header) && !HttpHeader.LOCATION.matches(header)) {
				Iterable<String> values = headers.header(header).values();
				for (String value : values) {
					this.response.addHeader(header, value);
				}
			}
		}
		EntityHeader loc = headers.header(HttpHeader.LOCATION);
		// setHeader replaces rather than adds, so the client gets exactly one Location value.
		if(loc!=null) {
			this.response.setHeader(HttpHeader.LOCATION.text(), location(response));
		}
		// The status travels as a header: X-APEX-STATUS-CODE 404 makes the response a 404. Without
		// that header the servlet's current status stands.
		EntityHeader statusCode = headers.header("X-APEX-STATUS-CODE");
		if (statusCode != null) {
			this.response.setStatus(statusCode.intValue());
		}		
		InputStream body = response.body();
		// isEmpty compares by reference, so only the shared StreamCopy.emptyStream() instance
		// counts as empty. Any other stream opens the output stream, even one with no bytes.
		if (!isEmpty(body)) {
			ServletOutputStream outputStream = this.response.getOutputStream();
			StreamCopy.drain(response.body(), outputStream);
		}
		// Flushing commits the status and headers even when no body was written.
		this.response.flushBuffer();
	}

	/**
	 * Session attributes are stored before the resource builds its response, and only when there
	 * is a request and the resource carries session state. A null request is accepted; the path
	 * then stays null, so content-type guessing can use only Location.
	 */
	void sendResponse(RequestEntity request, HasResponse resource) throws IOException {
		if (request != null && resource instanceof HasSessionAttributes) {
			storeSessionState(request, this.response, (HasSessionAttributes) resource);
		}
		String requestPath = null;
		if (request != null) {
			requestPath = request.path();
		}
		String requestOrigin = CrossOriginResourceSharing.requestOrigin(request);
		Entity response = resource.response(request);
		EntityHeader allowOrigin = response.headers().header("Access-Control-Allow-Origin");
		// CORS headers are added only when the request has an origin and the response has not set
		// Access-Control-Allow-Origin. The entity is then rebuilt with the same body, and the
		// resource's own headers are copied in before the CORS ones.
		if (requestOrigin != null && allowOrigin == null) {
			EntityHeadersBuilder corsEnabled = Entities.headers();
			corsEnabled.headers(response.headers());
			CrossOriginResourceSharing.corsEnableErrorResponseHeaders(requestOrigin, corsEnabled);
			response = Entities.entity(response.body(), corsEnabled.build());
		}
		sendResponse(requestPath, response);
	}

	void sendResponse(String requestPath, Entity response) throws IOException {
		Entity withContentType = determineContentType(requestPath, response);
		sendResponse(withContentType);
	}

	/**
	 * The entity comes back unchanged unless its content type is missing or unknown and its status
	 * allows a non-empty body. In that case the type is looked up with ServletContext.getMimeType,
	 * and it is merged in only if the lookup gives a known type. For example, a 200 with a body,
	 * no Content-Type and path /files/a.css gets whatever type the container maps .css to. An
	 * IOException here becomes an internal-error WebException.
	 */
	private Entity determineContentType(String requestPath, Entity entity) {
		try {
			EntityHeaders headers = entity.headers();
			String contentType = null;
			EntityHeader ct = headers.header(HttpHeader.CONTENT_TYPE);
			if (!NullOrEmpty.nullOrEmpty(ct)) {
				contentType = ct.value();
			}
			if (unknown(contentType)) {
				HttpStatusCode sc = HttpStatusCode.statusCode(entity);
				if (sc.hasBody() && !StreamCopy.isEmptyStream(entity.body())) {
					String location = location(entity);
					// The Location value takes priority over the request path for the MIME lookup.
					if (location != null) {
						contentType = ctx.getMimeType(location);
					} else if (requestPath != null) {
						contentType = ctx.getMimeType(requestPath);
					}
					if (!unknown(contentType)) {
						entity = Entities.merge(entity, Entities.headers(HttpHeader.CONTENT_TYPE, contentType));
					}
				}
			}
			return entity;
		} catch (IOException e) {
			throw WebException.internalError(e);
		}
	}

	private boolean isEmpty(InputStream body) {
		return StreamCopy.emptyStream() == body;
	}

	/**
	 * This returns null when the Location header is absent or NullOrEmpty judges it empty;
	 * otherwise it returns its value().
	 */
	private String location(Entity entity) {
		EntityHeader loc = entity.headers().header(HttpHeader.LOCATION);
		String location = null;
		if (!NullOrEmpty.nullOrEmpty(loc)) {
			location = loc.value();
		}
		return location;
	}

	private void setContentDisposition(HttpServletResponse response, EntityHeaders headers) {
		String contentDisposition = null;
		EntityHeader cd = headers.header(HttpHeader.CONTENT_DISPOSITION);
		if (!NullOrEmpty.nullOrEmpty(cd)) {
			contentDisposition = cd.value();
		}
		if (contentDisposition != null) {
			CharSequence normalized = ContentDisposition.normalize(contentDisposition);
			LOG.fine("Normalized Content-Disposition from: " + contentDisposition + " to : " + normalized);
			response.setHeader(HttpHeader.CONTENT_DISPOSITION.text(), normalized.toString());
		}
	}

	private void setContentType(HttpServletResponse response, EntityHeaders headers) {
		String contentType = null;
		EntityHeader ct = headers.header(HttpHeader.CONTENT_TYPE);
		if (!NullOrEmpty.nullOrEmpty(ct)) {
			contentType = ct.value();
		}
		if (contentType != null) {
			response.setContentType(contentType);
			// The character encoding is applied only after a content type has been set, and not at
			// all when the entity has none.
			Text.setCharacterEncoding(response);
		}
	}

	private void storeSessionState(RequestEntity request, HttpServletResponse response,
			HasSessionAttributes sessionState) {
		Map<String, Object> servletSession = sessionState.session();
		if (!NullOrEmpty.nullOrEmpty(servletSession)) {
			// Requests.invalidateSession runs before any attribute is written, and only when there
			// is something to write. A null or empty map leaves the session untouched.
			Requests.invalidateSession(request);
			for (Map.Entry<String, Object> entry : servletSession.entrySet()) {
				String attributeName = entry.getKey();
				Object attributeValue = entry.getValue();
				Requests.sessionAttribute(request, attributeName, attributeValue);
			}
		}
	}

	private boolean unknown(String contentType) {
		// content/unknown is handled the same as a missing type, so either one triggers the MIME
		// lookup.
		return null == contentType || "content/unknown".equals(contentType);
	}

	private static final Log LOG = Log.get(ServletResponses.class);
}
