package oracle.dbtools.rt.web;

import java.io.IOException;
import java.net.URI;

import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;

/**
 * Ready made responses and {@link HttpResource}s.
 */
public abstract class HttpResources {

	/**
	 * No instances: all members are static.
	 */
	private HttpResources() {
	}

	/** A 204 response with no body. */
	public static final Entity NO_CONTENT = Entities.entity(StreamCopy.emptyStream(),
			Entities.headers("X-APEX-STATUS-CODE", Integer.toString(HttpStatusCode.NO_CONTENT.statusCode())));

	/**
	 * A resource answering the response; a version that is neither null nor empty is sent as its
	 * ETag.
	 */
	public static HttpResource maybeVersioned(final String version, final Entity response) {
		// An empty version sends no ETag, but version() still returns the empty string, not null.
		final Entity versioned = version == null || version.isEmpty() ? response : ETags.etagHeader(response, version);
		return resource(version, versioned);
	}

	/** An unversioned resource answering the response. */
	public static HttpResource noVersion(final Entity response) {
		return resource(null, response);
	}

	/** An unversioned resource answering the content found at the URI. */
	public static HttpResource resource(final URI content) {
		return new HttpResource() {
			@Override
			public Entity response(final RequestEntity request) throws IOException {
				// Opens the content again on each request, so every response reads it from the
				// start.
				return Entities.entity(URIs.inputStream(content), Entities.headers().build());
			}

			@Override
			public String version() {
				return null;
			}
		};
	}

	private static HttpResource resource(final String version, final Entity response) {
		return new HttpResource() {
			@Override
			public Entity response(final RequestEntity request) {
				// Answers the same entity for every request; the request itself is ignored.
				return response;
			}

			@Override
			public String version() {
				return version;
			}
		};
	}
}
