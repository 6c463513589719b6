/*
 * Renders the OAuth approval page for GET oauth2/auth. values() looks up the pending approval
 * request through the injected provider and fills the oauth2/approve.html placeholders. The scopes
 * value is built by rendering oauth2/scope.html once per scope and joining the results. The page
 * also gets the approval id, the optional pending id and the request's CSRF token.
 */
package oracle.dbtools.rt.oauth;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.locale.LocalePreference;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.TemplateRequestHandler;
import oracle.dbtools.rt.web.TemplateResourceGenerator;

/**
 * Interface to approve OAuth requests.
 * 
 */
@Service(provides = ResourceDispatcher.class)
public class ApprovalRequestHandler extends TemplateRequestHandler {

	public ApprovalRequestHandler() {
		super(META_DATA, TEMPLATE);
	}

	@Override
	protected Map<String, String> values(RequestEntity request) {
		LocalePreference localePreference = LocalePreference.preference(request);
		ApprovalRequest ar = oauth.pendingRequest(request);
		Map<String, String> values = new HashMap<>();
		values.put("scopes", scopes(localePreference, ar.scopes()));
		values.put("base", request.base());
		values.put("clientName", ar.name());
		values.put("clientEmail", ar.email());
		// The shown redirect URI is whatever OAuthAuthorization.redirectUri derives from the
		// request, not necessarily the raw field.
		values.put("clientRedirectURI", OAuthAuthorization.redirectUri(ar));

		values.put("approvalId", ar.id().toString());
		// The pending id is optional, and its key is left out when absent. ar.id() above is used
		// unguarded, so the request must carry an approval id.
		if (ar.pendingId() != null) {
			values.put("pendingId", ar.pendingId().toString());
		}
		String csrfToken = Requests.csrfToken(request);
		values.put("csrfToken", csrfToken);

		return values;
	}

	private String scopes(LocalePreference localePreference, Set<ApprovalRequest.Scope> scopes) {
		StringBuilder text = new StringBuilder();
		// The scopes come from a TreeSet ordered by scope id, so the fragments appear in id order.
		for (ApprovalRequest.Scope scope : scopes) {
			Map<String, String> values = new HashMap<>();
			values.put("scopeTitle", scope.title());
			String description = scope.description();
			if (description == null) {
				// A missing description is replaced by fixed text, so the fragment never receives
				// a null description.
				description = "No description provided";
			}
			values.put("scopeDescription", description);
			text.append(SCOPE_TEMPLATE.encode(localePreference, values));
		}
		return text.toString();
	}

	@Reference
	private OAuthProvider oauth;
	
	static final String PATH = "oauth2/auth";

	public static final RequestHandlerMetaData META_DATA = secureSession(LogonRealm.OAUTH_APPROVALS,
			PATH + "?{query}", HttpMethod.GET);

	private static final TemplateResourceGenerator SCOPE_TEMPLATE = TemplateResourceGenerator
			.templateFromUrl(ContentTypes.HTML, "oauth2/scope.html");

	private static final TemplateResourceGenerator TEMPLATE = TemplateResourceGenerator
			.templateFromUrl(ContentTypes.HTML, "oauth2/approve.html", "scopes");
}
