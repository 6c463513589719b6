/*
 * Handles POST requests to oauth2/approval in a secure session of the OAuth approvals realm and
 * hands each request to the injected OAuth provider. If the provider returns without throwing, the
 * handler answers 400 with a pending_id reason.
 */
package oracle.dbtools.rt.oauth;

import java.io.IOException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.WebException;

@Service(provides = ResourceDispatcher.class)
public class ApprovalHandler extends RequestHandler {

	public ApprovalHandler() {
		super(META_DATA);
	}

	@Override
	protected Entity post(RequestEntity request) throws IOException {
		oauth.approveRequest(request);

		// This is reached only when approveRequest returns normally. Any other response has to
		// come from an exception thrown inside approveRequest.
		throw WebException.badRequest(Reason.reason("pending_id", new TranslatableMessage(ResourceTemplateMessages.class, "ApprovalHandler.0", "Bad pending approval id")));
	}

	@Reference
	private OAuthProvider oauth;
	public static final String PATH = "oauth2/approval";

	private static final RequestHandlerMetaData META_DATA = secureSession(LogonRealm.OAUTH_APPROVALS, PATH, HttpMethod.POST);
}
