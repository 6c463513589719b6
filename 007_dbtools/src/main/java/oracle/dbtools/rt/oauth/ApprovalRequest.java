package oracle.dbtools.rt.oauth;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import oracle.dbtools.common.query.ColumnIterator;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.MissingFormFieldException;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

/**
 * Record of information about an approval request.
 * 
 */
public class ApprovalRequest {

	/**
	 * Type of authorization workflow being exercised.
	 * 
	 */
	public enum AuthFlow {
		/**
		 * Token generation based on authorization code.
		 * 
		 * <p>
		 * Flow that generates direct refresh and access tokens upon authentication of
		 * the user.
		 * <p>
		 * <p>
		 * An anti-forgery token is unused in this workflow.
		 * <p>
		 * 
		 * @deprecated
		 */
		@Deprecated
		AUTH_TOKEN,

		/**
		 * Client credentials.
		 */
		CLIENT_CRED,

		/**
		 * Implicit workflow.
		 * 
		 * <p>
		 * The implicit workflow starts like the initial authorization code workflow.
		 * <ol>
		 * <li>User is authenticated by server</li>
		 * <li>User is prompted to grant permission to client</li>
		 * <li>Client's web-application receives an authorization code</li>
		 * <li>Temporary page is served by server that contains client code to process
		 * authorization code</li>
		 * <li>Access token is established for user</li>
		 * </ol>
		 * 
		 * 
		 * @see #EXCHANGE
		 */
		IMPLICIT,

		/**
		 * Username and password credentials.
		 */
		PASSWORD,

		/**
		 * Authorization code workflow operating during exchange of authorization codes
		 * for access tokens.
		 * 
		 * <p>
		 * The explicit flow consists of
		 * <ol>
		 * <li>User is authenticated by server</li>
		 * <li>User is prompted to grant permission to client</li>
		 * <li>Client's web-application receives an authorization code</li>
		 * <li>Client web-application exchanges code for user access token</li>
		 * </ol>
		 * An anti-forgery token is used in this workflow.
		 * </p>
		 * 
		 * @see #IMPLICIT
		 */
		EXCHANGE,

		AUTH_CODE;
	}

	private ApprovalRequest() {
	}

	public String clientId() {
		return clientId;
	}

	public TenantIdentifier clientKey() {
		return clientKey;
	}

	public ApprovalRequest clientKey(TenantIdentifier clientKey) {
		this.clientKey = clientKey;
		return this;
	}

	public String clientSecret() {
		return clientSecret;
	}

	public ApprovalRequest clientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
		return this;
	}

	public String description() {
		return description;
	}

	public ApprovalRequest description(String description) {
		this.description = description;
		return this;
	}

	public String email() {
		return email;
	}

	public ApprovalRequest email(String email) {
		this.email = email;
		return this;
	}

	public TenantIdentifier id() {
		return id;
	}

	public ApprovalRequest id(TenantIdentifier id) {
		this.id = id;
		return this;
	}

	public TenantIdentifier pendingId() {
		return pendingId;
	}

	public ApprovalRequest pendingId(TenantIdentifier id) {
		this.pendingId = id;
		return this;
	}

	public String name() {
		return name;
	}

	public ApprovalRequest name(String name) {
		this.name = name;
		return this;
	}

	public String redirectUri() {
		return redirectUri;
	}

	public ApprovalRequest redirectUri(String uri) {
		this.redirectUri = uri;
		return this;
	}

	public ResponseType responseType() {
		return responseType;
	}

	public Set<Scope> scopes() {
		return scopes;
	}

	public String state() {
		return state;
	}

	public ApprovalRequest state(String clientState) {
		this.state = clientState;
		return this;
	}

	public Status status() {
		return status;
	}

	public ApprovalRequest status(Status status) {
		this.status = status;
		return this;
	}

	public String title() {
		return title;
	}

	public ApprovalRequest title(String title) {
		this.title = title;
		return this;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ApprovalRequest [clientId=");
		builder.append(clientId);
		builder.append(", clientKey=");
		builder.append(clientKey);
		builder.append(", clientSecret=");
		builder.append("******");
		builder.append(", description=");
		builder.append(description);
		builder.append(", email=");
		builder.append(email);
		builder.append(", id=");
		builder.append(id);
		builder.append(", pendingId=");
		builder.append(pendingId);
		builder.append(", name=");
		builder.append(name);
		builder.append(", redirectUri=");
		builder.append(redirectUri);
		builder.append(", responseType=");
		builder.append(responseType);
		builder.append(", scopes=");
		builder.append(scopes);
		builder.append(", state=");
		builder.append(state);
		builder.append(", status=");
		builder.append(status);
		builder.append(", title=");
		builder.append(title);
		builder.append(", userId=");
		builder.append(userId);
		builder.append("]");
		return builder.toString();
	}

	public String userId() {
		return userId;
	}

	public ApprovalRequest userId(String userID) {
		userId = userID;
		return this;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Approval request from a request entity.
	 * 
	 * @param request
	 *            Request.
	 * @return Approval request representing specified entity.
	 */
	public static ApprovalRequest approvalRequest(RequestEntity request) {
		// Only response_type, client_id, redirect_uri and state are read from the form. Every
		// other field keeps its default, so status is PENDING and scopes is empty.
		try {
			ApprovalRequest ar = new ApprovalRequest();

			FormFields formFields = Requests.formFields(request);
			String text = formFields.getRequiredField("response_type");

			// Matching is case-insensitive. Any value other than token or code maps to UNKNOWN
			// rather than being rejected here.
			if ("token".equalsIgnoreCase(text)) {
				ar.responseType = ResponseType.TOKEN;
			} else if ("code".equalsIgnoreCase(text)) {
				ar.responseType = ResponseType.CODE;
			} else {
				ar.responseType = ResponseType.UNKNOWN;
			}

			text = formFields.getRequiredField("client_id");
			ar.clientId = text;

			text = formFields.get("redirect_uri");
			// Leaves redirectUri null when the field is absent. Callers decide the fallback.
			if (text != null) {
				ar.redirectUri = text;
			}

			text = formFields.getRequiredField("state");
			ar.state = text;

			return ar;
		} catch (MissingFormFieldException e) {
			// A missing required field, one of response_type, client_id or state, becomes a 400
			// response.
			throw WebException.badRequest(e);
		}
	}

	/**
	 * Data entity from an approval request.
	 * 
	 * @param row
	 *            Approval request.
	 * @return Approval request data entity.
	 */
	public static ApprovalRequest approvalRequest(ResultRow row) {
		ApprovalRequest ar = new ApprovalRequest();
		// Columns are read strictly in order, so this sequence must match the select list of the
		// query that produced the row.
		ColumnIterator columns = new ColumnIterator(row);

		ar.id = JDBCIdentifiers.valueOf(columns);
		ar.userId = columns.next(String.class);
		// The client and pending keys are built relative to the approval id, so id must be read
		// first.
		ar.clientKey = JDBCIdentifiers.valueOf(columns, ar.id);
		// valueOf throws on a null or unrecognised name. Stored status and response type must be
		// exact enum constant names.
		ar.status = ApprovalRequest.Status.valueOf(columns.next(String.class));
		ar.name = columns.next(String.class);
		ar.description = columns.next(String.class);
		ar.responseType = ApprovalRequest.ResponseType.valueOf(columns.next(String.class));
		ar.clientId = columns.next(String.class);
		ar.clientSecret = columns.next(String.class);
		ar.redirectUri = columns.next(String.class);
		ar.email = columns.next(String.class);
		ar.pendingId = JDBCIdentifiers.valueOf(columns, ar.id);
		ar.state = columns.next(String.class);

		return ar;
	}

	public static Scope scope(String name, TenantIdentifier id) {
		Scope scope = new Scope(id);
		scope.name(name);
		return scope;
	}

	/**
	 * Authorization request builder.
	 * 
	 */
	public static class Builder {

		/**
		 * @return Approval request.
		 */
		public ApprovalRequest build() {
			return ar;
		}

		/**
		 * @param clientId
		 *            Client ID.
		 * @return Builder.
		 */
		public Builder clientId(String clientId) {
			ar.clientId = clientId;
			return this;
		}

		/**
		 * Set the client key.
		 * 
		 * @param clientKey
		 *            Client key.
		 * @return Builder.
		 */
		public Builder clientKey(TenantIdentifier clientKey) {
			ar.clientKey = clientKey;
			return this;
		}

		/**
		 * @param clientSecret
		 *            Client secret.
		 * @return Builder.
		 */
		public Builder clientSecret(String clientSecret) {
			ar.clientSecret = clientSecret;
			return this;
		}

		/**
		 * @param description
		 *            Client description.
		 * @return Builder.
		 */
		public Builder description(String description) {
			ar.description = description;
			return this;
		}

		/**
		 * @param email
		 *            Author email.
		 * @return Builder.
		 */
		public Builder email(String email) {
			ar.email = email;
			return this;
		}

		/**
		 * The approval ID.
		 * 
		 * @param id
		 *            Approval ID.
		 * @return Builder.
		 */
		public Builder id(TenantIdentifier id) {
			ar.id = id;
			return this;
		}

		/**
		 * @param name
		 *            Primary name.
		 * @return Builder.
		 */
		public Builder name(String name) {
			ar.name = name;
			return this;
		}

		/**
		 * @param redirectUri
		 *            Redirect.
		 * @return Builder.
		 */
		public Builder redirectUri(String redirectUri) {
			ar.redirectUri = redirectUri;
			return this;
		}

		/**
		 * @param responseType
		 *            Response type.
		 * @return Builder.
		 */
		public Builder responseType(ResponseType responseType) {
			ar.responseType = responseType;
			return this;
		}

		/**
		 * @param state
		 *            Security state.
		 * @return Builder.
		 */
		public Builder state(String state) {
			ar.state = state;
			return this;
		}

		/**
		 * @param status
		 *            Approval status.
		 * @return Builder.
		 */
		public Builder status(ApprovalRequest.Status status) {
			ar.status = status;
			return this;
		}

		/**
		 * @param title
		 *            Primary title.
		 * @return Builder.
		 */
		public Builder title(String title) {
			ar.title = title;
			return this;
		}

		/**
		 * @param userId
		 *            User ID.
		 * @return Builder
		 */
		public Builder userId(String userId) {
			ar.userId = userId;
			return this;
		}

		/**
		 * Add a scope this request requires.
		 * 
		 * @param scope
		 *            Scope.
		 */
		public void scope(Scope scope) {
			// Scopes are held in a TreeSet ordered by id, so a scope whose id equals one already
			// present is dropped.
			ar.scopes.add(scope);
		}

		private Builder() {
		}

		/**
		 * build() returns this same instance, so calling setters after build() still changes the
		 * returned request.
		 */
		private final ApprovalRequest ar = new ApprovalRequest();
	}

	/**
	 * Type of response.
	 * 
	 */
	public enum ResponseType {
		/**
		 * The authorization workflow expects a response with an authorization code.
		 */
		CODE,

		/**
		 * The authorization workflow expects a response with an access token.
		 */
		TOKEN,

		/**
		 * The authorization workflow response type was not known.
		 */
		UNKNOWN;
	}

	/**
	 * Helper for identifying scope information.
	 * 
	 */
	public static class Scope implements Comparable<Scope> {

		public Scope(TenantIdentifier id) {
			this.id = id;
		}

		@Override
		public int compareTo(Scope o) {
			// Ordering and set identity depend only on id. A null id throws here when the scope is
			// added to a set.
			return id.compareTo(o.id);
		}

		public String description() {
			return description;
		}

		public void description(String description) {
			this.description = description;
		}

		public TenantIdentifier id() {
			return id;
		}

		public String name() {
			return name;
		}

		public void name(String name) {
			this.name = name;
		}

		public String title() {
			return title;
		}

		public void title(String title) {
			this.title = title;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(id);
			builder.append(":");
			builder.append(name);
			return builder.toString();
		}

		private static final Pattern PATTERN = Pattern.compile("^(-?\\d+\\.-?\\d+):(.+)");

		private String description;
		private final TenantIdentifier id;
		private String name;
		private String title;
	}

	/**
	 * Status of the approval request.
	 * 
	 */
	public enum Status {

		APPROVED,

		DENIED,

		PENDING;
	}

	private String clientId;
	private TenantIdentifier clientKey;
	private String clientSecret;
	private String description;
	private String email;
	private TenantIdentifier id;
	private TenantIdentifier pendingId;
	private String name;
	private String redirectUri;
	/**
	 * These defaults apply when a request is built without setting them.
	 */
	private ResponseType responseType = ResponseType.CODE;
	/**
	 * Final and exposed directly by scopes(), so callers share and can change this set.
	 */
	private final Set<Scope> scopes = new TreeSet<>();
	private String state = null;
	private Status status = Status.PENDING;
	private String title;
	private String userId;
}
