/*
 * Runs an ordered list of hooks in turn, feeding each the request the previous one returned. A
 * null result stops the chain and signals that the request was handled. Any thrown error also
 * stops it, and is logged and turned into a ServletResponseException. The Builder copies the hook
 * list, so a chain can be extended per request without altering the one it came from.
 */
package oracle.dbtools.http.dispatch.hooks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.logging.Log;

final class DispatchHookChain implements DispatchHook {
	private final List<DispatchHook> hooks;
	private final Log log;

	DispatchHookChain(Log log, Iterable<DispatchHook> hooks) {
		this.log = log;
		this.hooks = new ArrayList<>();
		Iterables.add(this.hooks, hooks);
	}

	@Override
	public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletResponseException, IOException {
		HttpServletRequest req = request;
		Iterator<DispatchHook> it = this.hooks.iterator();

		while(it.hasNext()) {
			DispatchHook hook = it.next();

			try {
				// Each hook sees the request returned by the one before it, so a wrapper
				// substituted by an earlier hook reaches later hooks and the dispatcher.
				HttpServletRequest processed = hook.before(servlet, req, response);
				if (processed == null) {
					// Log messages describe the original request, not a replacement an earlier
					// hook may have supplied.
					this.requestProcessed(request, hook);
					return null;
				}

				req = processed;
			} catch (Throwable t) {
				// Catching Throwable also traps intended errors such as a bad request;
				// requestAborted returns those unchanged and wraps any other failure in a
				// DispatchHookException.
				throw this.requestAborted(request, hook, t);
			}
		}

		return req;
	}

	private ServletResponseException requestAborted(HttpServletRequest request, DispatchHook hook, Throwable cause) {
		if (cause instanceof ServletResponseException) {
			if (this.log.isLoggable(Level.FINEST)) {
				UriRequest uri = UriRequest.uriRequest(request);
				this.log.finest("Request: " + request.getMethod() + " " + uri.getAbsoluteLocation() + " was aborted normally by: " + hook + ". The mapped dispatcher will not be invoked");
			}

			return (ServletResponseException)cause;
		} else {
			if (this.log.isLoggable(Level.WARNING)) {
				UriRequest uri = UriRequest.uriRequest(request);
				this.log.warning("Request: " + request.getMethod() + " " + uri.getAbsoluteLocation() + " was aborted abnormally by: " + hook + ". The mapped dispatcher will not be invoked");
			}

			return new DispatchHookException(hook, cause);
		}
	}

	private void requestProcessed(HttpServletRequest request, DispatchHook hook) {
		if (this.log.isLoggable(Level.FINE)) {
			UriRequest uri = UriRequest.uriRequest(request);
			this.log.fine("Request: " + request.getMethod() + " " + uri.getAbsoluteLocation() + " was fully processed by: " + hook + ". The mapped dispatcher will not be invoked");
		}

	}

	/**
	 * The builder starts from a copy of this chain's hooks, so adding to it never changes this
	 * chain.
	 */
	Builder modify() {
		return new Builder(this.log, this.hooks);
	}

	static class Builder {
		private final Log log;
		private final List<DispatchHook> hooks;

		DispatchHookChain build() {
			return new DispatchHookChain(this.log, this.hooks);
		}

		Builder(Log log, List<DispatchHook> hooks) {
			this.log = log;
			this.hooks = new ArrayList<>(hooks);
		}

		Builder add(DispatchHook hook) {
			this.hooks.add(hook);
			return this;
		}
	}
}
