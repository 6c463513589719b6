package oracle.dbtools.rt.web.content;

import java.net.URI;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.rt.authentication.SecurityConfig;

/**
 * Static content that a request matched: where it is, the security protecting it and its type.
 */
final class ContentInfo {

	/**
	 * Values are kept as given and none is checked for null. Without equals, two instances are
	 * equal only when they are the same object.
	 */
	ContentInfo(final URI uri, final SecurityConfig security, final ContentType contentType) {
		this.uri = uri;
		this.security = security;
		this.contentType = contentType;
	}

	URI uri() {
		return uri;
	}

	SecurityConfig security() {
		return security;
	}

	ContentType contentType() {
		return contentType;
	}

	private final URI uri;
	private final SecurityConfig security;
	private final ContentType contentType;
}
