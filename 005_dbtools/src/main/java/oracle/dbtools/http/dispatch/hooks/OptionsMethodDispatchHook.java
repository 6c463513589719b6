/*
 * Answers OPTIONS requests itself when the matched target can list its allowed methods. It writes
 * an Allow header and an empty body, then returns null so that later hooks and the dispatcher are
 * skipped. Other requests pass through unchanged. When the target allows no methods, the request
 * fails as method not allowed.
 */
package oracle.dbtools.http.dispatch.hooks;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@Priority(DispatchHookOrder.OPTIONS_METHOD)
public class OptionsMethodDispatchHook extends DispatchHookBase implements DispatchHook {
	public OptionsMethodDispatchHook() {
	}

	@Override
	public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletResponseException, IOException {
		DispatchScore score = this.score(request);
		if (this.isOptionsMethod(score, request)) {
			// isOptionsMethod has already confirmed that the score implements HasAllowedMethods.
			this.doOptions((HasAllowedMethods)score, request, response);
			return null;
		} else {
			return request;
		}
	}

	private void doOptions(HasAllowedMethods score, HttpServletRequest request, HttpServletResponse response) throws MethodNotAllowedException {
		Iterable<String> allowedMethods = this.allowedMethods(score);
		// allowedMethods never returns null, so this catches only an empty set.
		if (NullOrEmpty.nullOrEmpty(allowedMethods)) {
			throw new MethodNotAllowedException(allowedMethods);
		} else {
			response.setHeader(HttpHeader.ALLOW.text(), Iterables.join(allowedMethods, ", "));
			response.setContentLength(0);
		}
	}

	/**
	 * Upper-cases each method, sorts and removes duplicates through the TreeSet, and adds HEAD
	 * wherever GET is allowed; for example, GET, POST, GET yields GET, HEAD, POST.
	 */
	public Set<String> allowedMethods(HasAllowedMethods score) {
		Set<String> allowedMethods = new TreeSet<>();
		for(String method : score.allowedMethods()) {
			allowedMethods.add(method.toUpperCase());
			if (HttpMethod.GET.equals(method)) {
				allowedMethods.add(HttpMethod.HEAD.method());
			}
		}

		return allowedMethods;
	}

	private boolean isOptionsMethod(DispatchScore score, HttpServletRequest request) {
		return HttpMethod.OPTIONS.equals(request.getMethod()) && score instanceof HasAllowedMethods;
	}
}
