/*
 * Rejects a request whose path info fails FilePathSyntax validation, with a bad request naming
 * request_path. Validation runs by default. A target whose score is a MetaDataScore decides
 * through its pathValidation policy, and only the CHECK policy triggers the test.
 */
package oracle.dbtools.http.dispatch.hooks;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.FilePathSyntax;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.PathSyntaxPolicy;

@Provides
@Priority(DispatchHookOrder.PATH_VALIDATION)
public class PathValidationDispatchHook extends DispatchHookBase implements DispatchHook {
	public PathValidationDispatchHook() {
	}

	@Override
	public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletResponseException, IOException {
		DispatchScore score = this.score(request);
		// Defaulting to CHECK means scores without metadata are still validated.
		PathSyntaxPolicy policy = PathSyntaxPolicy.CHECK;
		if (score instanceof MetaDataScore) {
			policy = ((MetaDataScore)score).pathValidation();
		}

		if (PathSyntaxPolicy.CHECK == policy) {
			// getPathInfo returns null when the request has no extra path beyond the servlet
			// mapping; that value is passed to isValid as is.
			String path = request.getPathInfo();
			if (!FilePathSyntax.isValid(path, true)) {
				throw new BadRequestException(Reason.reason("request_path", new TranslatableMessage(HttpMessages.class, "PathSyntaxError", "The request path contains illegal characters", new Object[0])));
			}
		}

		return request;
	}
}
