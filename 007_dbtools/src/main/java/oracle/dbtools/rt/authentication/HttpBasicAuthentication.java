/*
 * Extracts a username and password from an HTTP Basic Authorization header, or returns null when
 * no usable pair is present.
 */
package oracle.dbtools.rt.authentication;

import java.io.UnsupportedEncodingException;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.WebException;

abstract class HttpBasicAuthentication {

	private HttpBasicAuthentication() {
	}

	static Pair<String, char[]> credentials(RequestEntity request) {
		String username = null;
		char[] password = null;
		EntityHeader auth = request.headers().header(HttpHeader.AUTHORIZATION);
		if (auth != null) {
			String text = auth.value();
			// The prefix test is case-sensitive and needs the trailing space, so a header that
			// begins "basic " yields no credentials.
			if (text.startsWith(BASIC)) {
				String encoded = text.substring(BASIC.length()).trim();
				try {
					String decoded = new String(Base64.base64ToByteArray(encoded), Text.defaultEncoding());

					int colon = decoded.indexOf(':');
					// The split is at the first colon, so the password may itself contain colons.
					// No colon or an empty password gives null: "ann:" fails, while "ann:a:b"
					// gives ann and a:b.
					if (colon != -1 && colon != decoded.length() - 1) {
						username = decoded.substring(0, colon);
						password = decoded.substring(colon + 1).toCharArray();
					}
				} catch (UnsupportedEncodingException e) {
					throw WebException.internalError(e);
				}
			}
		}
		if (username == null || password == null) {
			return null;
		}
		return Pair.pair(username, password);
	}

	private static final String BASIC = "Basic ";
}
