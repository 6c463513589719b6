package oracle.dbtools.rt.authentication;

import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;

/**
 * Utility for managing standard HTML FORM authentication fields using
 * j_username & j_password.
 */
abstract class HtmlFormAuthentication {

	private HtmlFormAuthentication() {
	}

	/**
	 * Returns null unless the form has both j_username and j_password, so a half-filled form
	 * counts as no credentials.
	 */
	static Pair<String, char[]> credentials(RequestEntity request) {
		FormFields fields = Requests.formFields(request);
		String username = fields.get(USERNAME_FIELD);
		if (username == null) {
			return null;
		}
		String text = fields.get(PASSWORD_FIELD);
		char[] password = null;
		if (text == null) {
			return null;
		}
		password = text.toCharArray();
		return Pair.pair(username, password);
	}

	/**
	 * POST data must be form field encoded and contain a <code>j_username</code>
	 * field and a <code>j_password</code> field.
	 */
	public static final String USERNAME_FIELD = "j_username";
	public static final String PASSWORD_FIELD = "j_password";
}
