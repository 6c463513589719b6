/*
 * Fills JAAS callbacks from a single request. The constructor splits an optional username and
 * password pair, and handle(Callback[]) passes each callback to the overridable single-callback
 * handle. That method matches each callback by type and fills it from the request's headers,
 * principal, session, servlet request or identity-domain headers. Subclasses choose where
 * credentials come from through what they pass to the constructor, and may extend handle to cover
 * more callback types.
 */
package oracle.dbtools.rt.authentication;

import java.io.IOException;
import java.util.Iterator;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.oauth.CompoundPrincipalCallback;
import oracle.dbtools.rt.session.ServletSessionCallback;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;

/**
 * Extensible callback handler that populates authentication callbacks from
 * the request and its credentials.
 */
public abstract class BaseHandler implements CallbackHandler {

	protected BaseHandler(RequestEntity request, Pair<String, char[]> credentials) {
		this.request = request;
		// A null pair means no credentials, so NameCallback and PasswordCallback are left
		// unfilled.
		if (credentials == null) {
			this.username = null;
			this.password = null;
		} else {
			this.username = credentials.first();
			this.password = credentials.second();
		}
	}

	@Override
	public final void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			handle(callback);
		}
	}

	/**
	 * Handles a single callback, populating it from the request where the
	 * callback type is supported. Unsupported callbacks are ignored.
	 */
	protected void handle(Callback callback) {
		// A NameCallback with no username, or a PasswordCallback with no password, falls through
		// the remaining type tests, matches none of them and is left as it is.
		if (callback instanceof NameCallback && username != null) {
			NameCallback name = (NameCallback) callback;
			name.setName(username);
		} else if (callback instanceof PasswordCallback && password != null) {
			PasswordCallback cb = (PasswordCallback) callback;
			cb.setPassword(password);
		} else if (callback instanceof HeaderCallback) {
			HeaderCallback cb = (HeaderCallback) callback;
			String name = cb.getName();
			EntityHeader header = request.headers().header(name);
			// A header the request lacks leaves the callback's values untouched instead of setting
			// them empty.
			if (header != null) {
				cb.setValues(header.values());
			}
		} else if (callback instanceof AllHeadersCallback) {
			AllHeadersCallback cb = (AllHeadersCallback) callback;
			cb.setHeaders(headers(request));
		} else if (callback instanceof CompoundPrincipalCallback) {
			CompoundPrincipalCallback cb = (CompoundPrincipalCallback) callback;
			cb.setPrincipal(request.principal());
		} else if (callback instanceof ServletSessionCallback) {
			ServletSessionCallback cb = (ServletSessionCallback) callback;
			// Whatever Requests.sessionAttribute returns, null included, is set on the callback.
			Object value = Requests.sessionAttribute(request, cb.getAttributeName());
			cb.setAttribute(value);
		} else if (callback instanceof HttpServletRequestCallback) {
			HttpServletRequest req = Requests.servletRequest(request);
			HttpServletRequestCallback cb = (HttpServletRequestCallback) callback;
			cb.setRequest(req);
		} else if (callback instanceof IdentityDomainCallback) {
			IdentityDomainCallback cb = (IdentityDomainCallback) callback;
			EntityHeader domainHeader = request.headers().header(InternalHeaders.IDENTITY_DOMAIN);
			EntityHeader serviceHeader = request.headers().header(InternalHeaders.IDENTITY_SERVICE);
			// Both identity headers must be present; if either is missing, the callback gets
			// IdentityDomain.none().
			if (domainHeader != null && serviceHeader != null) {
				cb.setIdentityDomain(IdentityDomain.identityDomain(domainHeader.value(), serviceHeader.value()));
			} else {
				cb.setIdentityDomain(IdentityDomain.none());
			}
		}
	}

	protected final RequestEntity request;

	/**
	 * Exposes the request's headers as a multi-map. A lookup by key returns that header's values,
	 * or null for a null or absent key. Iteration yields the header names, and values() and size()
	 * throw IllegalStateException.
	 */
	private static MultiAssociativeArray<String, String> headers(RequestEntity request) {
		final EntityHeaders headers = request.headers();
		return new MultiAssociativeArrays.Base<String, String>() {

			public Iterable<Pair<String, String>> values() {
				throw new IllegalStateException();
			}

			@Override
			public Iterable<String> values(Object key) {
				if (key == null) {
					return null;
				}
				EntityHeader h = headers.header(key.toString());
				if (h == null) {
					return null;
				}
				return h.values();
			}

			public Iterator<String> iterator() {
				return headers.iterator();
			}

			public int size() {
				throw new IllegalStateException();
			}

		};
	}

	private final String username;
	private final char[] password;

}
