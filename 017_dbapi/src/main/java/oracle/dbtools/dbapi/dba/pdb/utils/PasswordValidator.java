/*
 * Checks a password char array on construction. Null, empty, or any array containing a double
 * quote, single quote, newline or space is rejected, and anything else is held as given. getChars
 * hands back that same array, while toString always returns a mask.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

public class PasswordValidator {
    
    public PasswordValidator(char[] pass, String parameterName) throws BadRequestException {
    	// isEmpty is tested first, so containsIllegalChars never sees a null array.
    	if (isEmpty(pass) || containsIllegalChars(pass)) {
            throw new BadRequestException(new Reason[] { Reason.reason("request", 
            	new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", 
            		new Object[]{parameterName }))});
        }
    	this.password = pass;
    }
    
    
    /**
     * Scans each password char against each of the four banned chars and stops at the first hit.
     */
    private boolean containsIllegalChars(char[] secret) {
		for(int c = 0; c < secret.length; c++)
			for(int i = 0; i < INVALID_CHARS.length(); i++)
				if(INVALID_CHARS.charAt(i) == secret[c])
					return true;
		return false;		
	}


	private boolean isEmpty(char[] secret) {
		return secret == null || secret.length == 0;
	}

	@Deprecated
	public String toString() {
    	return "********";
    }
    
    public char[] getChars() {
    	return password;
    }
    
    private static final String INVALID_CHARS = "\"'\n ";
    private char[] password;
}
