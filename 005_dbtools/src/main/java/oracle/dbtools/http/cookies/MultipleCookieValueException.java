/*
 * Bad-request error, flagged AUDIT, thrown when a request carries same-named cookies with
 * differing values.
 */
package oracle.dbtools.http.cookies;

import oracle.dbtools.http.errors.BadRequestException;

public class MultipleCookieValueException extends BadRequestException {
	private static final long serialVersionUID = -2271440749119985581L;
	
	public MultipleCookieValueException() {
		super(BadRequestException.AUDIT);
	}
}
