package oracle.dbtools.rt.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;

/**
 * An HTTP status code as a value: one instance per code, so instances compare with {@code ==}.
 */
public final class HttpStatusCode {

	/** Declared first: the constants below are made through it. */
	private static final Map<Integer, HttpStatusCode> CODES = new ConcurrentHashMap<>();

	/**
	 * Static initializers run in the order they are written. If a constant came above CODES,
	 * valueOf would find a null map and throw.
	 */
	public static final HttpStatusCode OK = valueOf(200);
	public static final HttpStatusCode CREATED = valueOf(201);
	public static final HttpStatusCode NO_CONTENT = valueOf(204);
	public static final HttpStatusCode MOVED_PERMANENTLY = valueOf(301);
	public static final HttpStatusCode FOUND = valueOf(302);
	public static final HttpStatusCode NOT_MODIFIED = valueOf(304);
	public static final HttpStatusCode BAD_REQUEST = valueOf(400);
	public static final HttpStatusCode UNAUTHORIZED = valueOf(401);
	public static final HttpStatusCode FORBIDDEN = valueOf(403);
	public static final HttpStatusCode NOT_FOUND = valueOf(404);
	public static final HttpStatusCode METHOD_NOT_ALLOWED = valueOf(405);
	public static final HttpStatusCode PRECONDITION_FAILED = valueOf(412);
	public static final HttpStatusCode UNSUPPORTED_MEDIA_TYPE = valueOf(415);
	public static final HttpStatusCode INTERNAL_SERVER_ERROR = valueOf(500);
	public static final HttpStatusCode SERVICE_UNAVAILABLE = valueOf(503);

	private HttpStatusCode(final int statusCode) {
		this.statusCode = statusCode;
	}

	public int statusCode() {
		return statusCode;
	}

	/** The standard reason phrase, e.g. "Not Found", or the number for a code without one. */
	public String message() {
		final String message = oracle.dbtools.http.HttpStatusCode.message(statusCode);
		// Falls back to the bare number, e.g. "299" for a code that has no standard phrase.
		return message == null ? Integer.toString(statusCode) : message;
	}

	/** False for the statuses that carry no body: 1xx, 204 and 304. */
	public boolean hasBody() {
		// 100 gives false, 200 true, 204 false, 304 false and 404 true.
		return statusCode >= 200 && statusCode != 204 && statusCode != 304;
	}

	@Override
	public String toString() {
		// E.g. "404 Not Found".
		return statusCode + " " + message();
	}

	public static HttpStatusCode valueOf(final int statusCode) {
		// computeIfAbsent keeps one instance per code even when first calls happen at the same
		// time, and the == comparisons depend on that. Any int is accepted.
		return CODES.computeIfAbsent(statusCode, HttpStatusCode::new);
	}

	/** The status of a status line value such as "404" or "404 Not Found". */
	public static HttpStatusCode statusCode(final String value) {
		return valueOf(oracle.dbtools.http.HttpStatusCode.statusCode(value));
	}

	/** The status an entity carries in its X-APEX-STATUS-CODE header, 200 when it has none. */
	public static HttpStatusCode statusCode(final Entity entity) {
		final EntityHeader header = entity.headers().header("X-APEX-STATUS-CODE");
		// A header gives a status even for codes that are not declared above.
		return header == null ? OK : valueOf(header.intValue());
	}

	private final int statusCode;
}
