package oracle.dbtools.rt.web;

import oracle.dbtools.http.HttpHeader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.etags.EntityTagBuilder;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;

/**
 * Evaluates conditional request headers and computes entity tags.
 */
public class ETags {
	/**
	 * This method satisfies the ETag rules for HTTP.
	 * 
	 * When a conditional header is present, the current version of the
	 * resource is obtained and compared with it.
     * If the ETag requires setting, this method generates that ETag.
     *
     * <ul>
     * <li>For a write request, if the current version does not match the ETag in the request, will throw precondition failed.
     * <li>For a read request, if the current version does match the ETag in the request, it will throw not modified.
     * <li>If the current version is empty, a digest of the current message will be made.
     * </ul>
     * 
	 * @param score the scoring result for the request.
	 * @param request the client's request.
	 * @param dispatchers the internal dispatchers
	 * @return the resource to return back to the client.
	 * @throws IOException if the input cannot be read
	 */
	public HttpResource checkPrecondition(final ResourceDispatcher.Score score,
			final RequestEntity request, final ResourceDispatcher dispatchers) throws IOException {
		final boolean isRead = Requests.isRead(request);
		final boolean hasCondition = hasCondition(request); // checks for If-None-Match or If-Match.
		// Reads always fetch the current version because it is reused as the response.
		final boolean requiresCurrentVersion = isRead || hasCondition;
		String currentVersionIdentifier = null;
		Entity currentResponse = null;
		HttpResource currentVersion = null;
		if (requiresCurrentVersion) {
			// Make a GET request to obtain the current version.
			final RequestEntity currentVersionRequest = removeCORSHeaders(get(request));
			// Only read requests pass on the score.
			currentVersion = dispatchers.dispatch(isRead ? score : null, currentVersionRequest);
			currentVersionIdentifier = currentVersion.version();
			// An empty version means the resource has no tag of its own, so one is made by
			// digesting the GET response.
			if (currentVersionIdentifier != null && currentVersionIdentifier.isEmpty()) {
				currentResponse = currentVersion.response(currentVersionRequest);
				currentResponse = etag(Entities.merge(currentResponse, GENERATE_ETAG));
				currentVersionIdentifier = version(currentResponse.headers().header(HttpHeader.ETAG));
			}
		}
		// A null version means the resource is unversioned and preconditions are skipped.
		if (hasCondition && currentVersionIdentifier != null) {
			try {
				// Evaluate preconditions.
				checkPrecondition(request, currentVersionIdentifier);
			} catch (final WebException e) {
				// Release the fetched version before propagating 304 or 412.
				Closeables.close(currentVersion);
				throw e;
			}
		}
		if (isRead) {
			// Reuse any GET result as the result.
			if (currentResponse == null) {
				// The original request is used, not the forwarded one, so CORS headers reach the
				// response.
				currentResponse = currentVersion.response(request);
			}
			return HttpResources.maybeVersioned(currentVersionIdentifier, currentResponse);
		}
		if (currentVersion != null) {
			// The fetched version is only needed for the precondition check of a write.
			Closeables.close(currentVersion);
		}
		return dispatchers.dispatch(score, request);
	}
	private RequestEntity removeCORSHeaders(final RequestEntity request) throws IOException {
        return Requests.suppressHeaders(request, "Origin", "Access-Control-Request-Method",
                "Access-Control-Request-Headers");
	}
	/**
	 * Check the precondition expected with the actual being returned.
	 * 
	 * @param request the current request being evaluated.
	 * @param current the current document state.
	 * @throws WebException either not modified if the response matches the precondition
	 * or precondition failed.
	 */
	private void checkPrecondition(final RequestEntity request, final String current) {
		// Reads use If-None-Match and raise 304 on a match; writes use If-Match and raise 412 on a
		// mismatch. A value of "*" is never compared.
		if (Requests.isRead(request)) {
			// Checking the etag value.
			final EntityHeader condition = request.headers().header(HttpHeader.IF_NONE_MATCH);
			if (condition != null && !condition.value().equals("*")) {
				if (version(condition).equals(current)) {
					throw WebException.notModified(
							new EntityTagBuilder().digest(false)
								.append(current)
								.build()
					);
				}
			}
		} else {
			// Checking the etag value.
			final EntityHeader condition = request.headers().header(HttpHeader.IF_MATCH);
			if (condition != null && !condition.value().equals("*")) {
				if (!version(condition).equals(current)) {
					throw WebException.preconditionFailed();
				}
			}
		}
	}
	/**
	 * An ETag header with an empty value asks for a digest tag; any other entity is returned
	 * unchanged.
	 */
	public Entity etag(final Entity existing) throws IOException {
		final EntityHeader etag = existing.headers().header(HttpHeader.ETAG);
		if (etag != null && NullOrEmpty.nullOrEmpty(etag.value())) {
			return new DigestedEntity(existing);
		} else {
			// Either not an ETag request or a proper ETag request.
			return existing;
		}
	}
	/** Forward any other request as a GET for access in particular for ETag calculations. */
	private RequestEntity get(final RequestEntity request) throws IOException {
		if (Requests.isRead(request)) {
			return request;
		}
		// A non-read request is re-issued as a GET on the same path with no extra headers.
		return Requests.forward(request, request.path(), true, NO_EXTRA_HEADERS);
	}
	/** Check for conditional request headers. */
	private boolean hasCondition(final RequestEntity request) {
		if (Requests.isRead(request)) {
			final EntityHeader condition = request.headers().header(HttpHeader.IF_NONE_MATCH);
			if (condition != null && !condition.value().equals("*")) {
				return true;
			}
		} else {
			final EntityHeader condition = request.headers().header(HttpHeader.IF_MATCH);
			if (condition != null && !condition.value().equals("*")) {
				return true;
			}
		}
		return false;
	}
	static Entity etagHeader(final Entity response, final String version) {
		return Entities.merge(response, Entities.headers(HttpHeader.ETAG, QUOTE + version + QUOTE));
	}
	static EntityHeaders etagHeader(final EntityHeaders response, final String version) {
		return Entities.merge(response, Entities.headers(HttpHeader.ETAG, QUOTE + version + QUOTE));
	}
	/**
	 * Strips one pair of surrounding quotes, e.g. "\"abc\"" gives "abc"; a list of several tags is
	 * not split.
	 */
	static String version(final EntityHeader condition) {
		if (condition == null) {
			return null;
		}
		final String value = condition.value();
		if (value == null) {
			return null;
		}
		return value.replaceAll("\"(.*)\"", "$1");
	}
	/**
	 * Buffers the whole body in memory so it can be digested and still be sent.
	 */
	private static class DigestedEntity implements Entity {
		@Override
		public InputStream body() throws IOException {
			return new ByteArrayInputStream(bytes);
		}
		@Override
		public void close() throws IOException {
		}
		@Override
		public EntityHeaders headers() {
			return headers;
		}
		@Override
		public String toString() {
			return Entities.toString(headers);
		}
		/**
		 * The digest covers lower-cased header names, their values and the body, so header name
		 * case does not change the tag.
		 */
		private DigestedEntity(final Entity existing) throws IOException {
			final Digests.Builder digest = Digests.builder();
			final EntityHeaders headers = existing.headers();
			for (final String name : headers) {
				digest.digest(name.toLowerCase());
				final EntityHeader hdr = headers.header(name);
				for (final String value : hdr) {
					digest.digest(value);
				}
			}
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			StreamCopy.drain(digest.stream(existing.body()), bytes);
			// The original entity is closed once drained; only the buffered bytes remain.
			Closeables.close(existing);
			final String version = Base64.byteArrayToBase64(digest.build());
			this.headers = ETags.etagHeader(headers, version);
			this.bytes = bytes.toByteArray();
		}
		private final byte[] bytes;
		private final EntityHeaders headers;
	}
	
	/**
	 * Merged into a response to request a generated digest tag.
	 */
	private static final EntityHeaders GENERATE_ETAG = Entities.headers(HttpHeader.ETAG, "");
	private static final EntityHeaders NO_EXTRA_HEADERS = Entities.headers().build();
	private static final String QUOTE = "\"";
}
