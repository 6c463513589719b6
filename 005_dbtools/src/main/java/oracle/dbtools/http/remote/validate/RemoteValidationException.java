/*
 * Checked exception thrown by the cache loader when the validation service answers with a status
 * other than 200.
 */
package oracle.dbtools.http.remote.validate;

public class RemoteValidationException extends Exception {

	private static final long serialVersionUID = -7143745514329780519L;

	public RemoteValidationException(String msg) {
		super(msg);
	}

}
