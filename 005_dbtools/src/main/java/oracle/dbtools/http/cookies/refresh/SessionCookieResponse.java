/*
 * Writes a JSON description of a session from its decoded cookie values. write reads the creation
 * time c in epoch milliseconds, the duration d in seconds, the token s and the principal list p,
 * whose first entry is the user and the rest the roles. It emits created, duration, expires,
 * csrf_token, principals and roles, then self and edit links that both point to the request URI.
 */
package oracle.dbtools.http.cookies.refresh;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

public class SessionCookieResponse extends SessionCookie {

	private final JSONStreams json;

	private final MultiAssociativeArray<String, String> values;
	
	private final HttpServletRequest request;
	
	private final HttpServletResponse response;
	
	private static final String CACHE_POLICY = "no-store";
	
	
	public SessionCookieResponse(JSONStreams json, MultiAssociativeArray<String, String> values, HttpServletRequest request, HttpServletResponse response) {
		super();
		this.json = json;
		this.values = values;
		this.request = request;
		this.response = response;
	}
	
	public void write() throws IOException {
		// Content type and headers are set before the writer is taken, so its encoding follows the
		// content type.
		response.setContentType(ContentTypes.JSON.mediaType());
		// no-store tells caches not to keep the body, which carries the csrf_token.
		response.setHeader(HttpHeader.CACHE_CONTROL.text(), CACHE_POLICY);
		try (JSONWriter writer = json.jsonWriter(response.getWriter());) {
			URI uri = URIs.uri(request);
			
			final long created = PrimitiveTypes.valueOf(values.get("c"), Long.class);
			final long duration = PrimitiveTypes.valueOf(values.get("d"), Long.class);
			final Instant createdInstant = Instant.ofEpochMilli(created);
			// Example: c of 1000 and d of 60 give created 1970-01-01T00:00:01Z and expires
			// 1970-01-01T00:01:01Z, since Instant.toString prints ISO-8601 in UTC.
			final Instant expiresInstant = createdInstant.plusSeconds(duration);
			final Iterable<String> principals = values.values("p");
			final String user = Iterables.first(principals);
			final Iterable<String> roles = Iterables.subsequent(principals);
			
			writeOutJSON(writer, createdInstant, duration, expiresInstant,
					values.get("s"), // csrf_token
					user,
					roles, uri);
		}
	}
	
	private void writeOutJSON(JSONWriter writer, Instant createdInstant, Long duration, Instant expiresInstant, String csrfToken, String user, Iterable<String> roles, URI uri) throws IOException {
		writer.startObject();
		
		writer.property(CREATED, createdInstant.toString());
		writer.propertyName(DURATION);
		writer.value(duration);
		writer.property(EXPIRES, expiresInstant.toString());
		writer.property(CSRF_TOKEN, csrfToken);
		writer.property(PRINCIPAL, user);
		writer.propertyName(ROLES);
		writer.startArray();
		for (String role : roles) {
			writer.value(role);
		}
		writer.endArray();
		
		writer.propertyName(LINKS);
		writer.startArray();
		hyperlink(writer, SELF, uri.toASCIIString());
		hyperlink(writer, EDIT, uri.toASCIIString());
		writer.endArray();
		
		writer.endObject();
		writer.flush();
	}
	
	/**
	 * Each link is one object with rel and href, for example {"rel":"self","href":<request URI>}.
	 */
	private void hyperlink(JSONWriter json, String rel, String href) {
		json.startObject();
		json.property(REL, rel);
		json.property(HREF, href);
		json.endObject();
	}

}
